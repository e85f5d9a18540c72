/*
 * Rx Function that appends each emitted list onto the held list, returning false when the held
 * list stays unchanged.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function

class AddAllToList(private val list: ArrayList<SmsPattern>) : Function<MutableList<SmsPattern>, Boolean> {
    override fun apply(o: MutableList<SmsPattern>): Boolean = list.addAll(o)
}
