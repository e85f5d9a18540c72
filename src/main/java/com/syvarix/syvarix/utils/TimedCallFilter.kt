/*
 * Keeps only non-outgoing journal entries unless the isSmsSendContacts preference is set. Before
 * filtering, it logs the shared start time for performance tracing. It serves as an RxJava step
 * over an untyped list.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.local.PrefHelper
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref

internal class TimedCallFilter(private val startTime: Ref.LongRef): Function<Any, Any> {
    override fun apply(t: Any): Any {
        val calls = t as List<JournalCallEntry>
        return filterTimedCalls(calls)
    }

    fun filterTimedCalls(calls: List<JournalCallEntry>): List<JournalCallEntry> {
        // This logs the stored start value as it is, not an elapsed duration.
        AppLog.logger.e("Test_perfomance", " - NotifyUtil createDefaultNotification - MAP - FILTER - Contact -CallLogUtil - getCallsCount - time - ${startTime.element}")

        val newCalls: MutableList<JournalCallEntry> = mutableListOf()
        calls.forEach {
            if (PrefHelper.instance.isSmsSendContacts || !it.isOutgoing) {
                newCalls.add(it)
            }
        }
        return newCalls
    }
}
