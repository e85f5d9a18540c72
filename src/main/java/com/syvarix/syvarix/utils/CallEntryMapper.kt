/*
 * Pairs each call log item with the matching event from the event logger and returns journal
 * entries in input order. It works as an RxJava mapping step that takes an untyped list.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import io.reactivex.functions.Function

internal object CallEntryMapper: Function<Any, Any?> {
    override fun apply(t: Any): Any? {
        val callList = t as List<CallLogItem>
        return mapCalls(callList)
    }

    fun mapCalls(callList: List<CallLogItem>): List<JournalCallEntry>? {

        val journalCalls: MutableList<JournalCallEntry> = mutableListOf()
        // The event list is read once, before the loop, and not once per item.
        val eventsLog = EventLogger.instance.events
        callList.forEach { callItem ->
            // A call with no matching summary gets a null event log.
            val eventLog = eventsLog?.firstOrNull { callItem.callId == it?.summaryKey }
            val itemEntry = JournalCallEntry(callItem, eventLog)
            journalCalls.add(itemEntry)
        }
        return journalCalls
    }
}
