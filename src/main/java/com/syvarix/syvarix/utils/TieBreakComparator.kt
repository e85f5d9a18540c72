package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern

/**
 * Adds a tie-break by type, in descending order, to another comparator
 */

class TieBreakComparator (private val comparator: Comparator<SmsPattern>): Comparator<SmsPattern> {
    override fun compare(p0: SmsPattern, p1: SmsPattern): Int {
        val result = comparator.compare(p0, p1)
        return  when (result) {
            // The arguments are swapped, so equal categories sort by type descending, e.g. type 3
            // before type 1.
            0 -> compareValues(p1.type, p0.type)
            else -> result
        }
    }
}
