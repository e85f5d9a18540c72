/*
 * Rx function that returns a new mutable list holding the same patterns as its input.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function

object MutableListCopier : Function<List<SmsPattern>, MutableList<SmsPattern>> {
    override fun apply(it: List<SmsPattern>): MutableList<SmsPattern> =
            it.toMutableList()
}
