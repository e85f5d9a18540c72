package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern

/**
 * Primitive comparator which compares only first key
 */

class FirstKeyComparator: Comparator<SmsPattern> {
    override fun compare(p0: SmsPattern, p1: SmsPattern): Int {
        // Sorts ascending by category; compareValues puts nulls first.
        return compareValues(p0.category, p1.category)
    }
}
