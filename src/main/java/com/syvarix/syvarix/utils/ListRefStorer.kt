/*
 * Stores a mutable copy of each emitted list in the shared Ref, replacing the previous one.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class ListRefStorer(private val ref: Ref.ObjectRef<List<SmsPattern>>) : Consumer<List<SmsPattern>> {
    override fun accept(list: List<SmsPattern>) {
        ref.element = list.toMutableList()
    }

}
