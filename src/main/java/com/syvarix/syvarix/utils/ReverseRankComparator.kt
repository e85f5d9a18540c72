/*
 * The swapped arguments place patterns whose isDefaultPattern is true before those whose value is
 * false.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern

class ReverseRankComparator : Comparator<SmsPattern> {
    override fun compare(p0: SmsPattern, p1: SmsPattern): Int {
        return compareValues(p1.isDefaultPattern, p0.isDefaultPattern)
    }
}
