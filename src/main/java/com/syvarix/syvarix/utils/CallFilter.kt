/*
 * Keeps a journal entry if the isSmsSendContacts preference is set or if the entry is not
 * outgoing, as an RxJava step over an untyped list.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.local.PrefHelper
import io.reactivex.functions.Function

internal object CallFilter: Function<Any, Any> {
    override fun apply(t: Any): Any {
        val calls = t as List<JournalCallEntry>
        return filterCalls(calls)
    }

    fun filterCalls(calls: List<JournalCallEntry>): List<JournalCallEntry> {
        val newCalls: MutableList<JournalCallEntry> = mutableListOf()
        calls.forEach {
            // The preference is read again for every entry. When it is true all entries pass; when
            // it is false only non-outgoing ones stay.
            if (PrefHelper.instance.isSmsSendContacts || !it.isOutgoing) {
                newCalls.add(it)
            }
        }
        return newCalls
    }
}
