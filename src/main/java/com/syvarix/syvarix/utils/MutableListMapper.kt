/*
 * Maps a read-only pattern list to a new mutable copy holding the same elements.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function

object MutableListMapper : Function<List<SmsPattern>, MutableList<SmsPattern>> {
    override fun apply(it: List<SmsPattern>): MutableList<SmsPattern> = it.toMutableList()

}
