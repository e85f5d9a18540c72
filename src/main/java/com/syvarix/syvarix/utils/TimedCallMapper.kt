/*
 * Builds journal entries by pairing each call log item with the event logger entry whose summary
 * key equals its call id, keeping input order. It logs the shared start time before and after the
 * loop for performance tracing.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref

internal class TimedCallMapper(private val startTime: Ref.LongRef): Function<Any, Any?> {
    override fun apply(t: Any): Any? {
        val callList = t as List<CallLogItem>
        return mapTimedCalls(callList)
    }

    fun mapTimedCalls(callList: List<CallLogItem>): List<JournalCallEntry>? {
        AppLog.logger.e("Test_perfomance", " - NotifyUtil createDefaultNotification - MAP 1 -CallLogUtil - getCallsCount - time - ${startTime.element}")


        val journalCalls: MutableList<JournalCallEntry> = mutableListOf()
        val eventsLog = EventLogger.instance.getEvents()
        callList.forEach { callItem ->
            val eventLog = eventsLog?.find { callItem.callId == it?.summaryKey }
            val itemEntry = JournalCallEntry(callItem, eventLog)
            journalCalls.add(itemEntry)
        }
        AppLog.logger.e("Test_perfomance", " - NotifyUtil createDefaultNotification - MAP 2 -CallLogUtil - getCallsCount - time - ${startTime.element}")

        return journalCalls
    }
}
