/*
 * Reduces a list of journal call entries to one status code, taken from EventLogger, plus a
 * localized string. Entries are grouped by the value of their simSlot field. The counts of those
 * groups fill in the string resource chosen for the status.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.JournalCallEntry

object JournalSummarizer {

    /**
     * Returns the overall journal status of the entries together with its display text.
     */
    fun summarize(
        context: Context,
        item: List<JournalCallEntry>,
        bStart: Boolean = false
    ): Pair<Int, String> {
        val filteredItemNotNone = item.filter { it.simSlot != EventLogger.statusNone }
        val filteredItemAdded = filteredItemNotNone.filter { it.simSlot == EventLogger.statusAdded }
        val isAllAdded: Boolean = filteredItemAdded.size == filteredItemNotNone.size

        val fillInSize = item.filter { it.simSlot != EventLogger.statusNone }
            .filter { it.simSlot !=  EventLogger.statusPending}.size

        val isAllNone: Boolean = item.filter { it.simSlot == EventLogger.statusNone }.size == item.size

        val pendingSize = item.filter { it.simSlot != EventLogger.statusNone }
            .filter { it.simSlot != EventLogger.statusAdded }.size

        // Order matters here. When every entry is none, the not-none list is empty and isAllAdded
        // is also true, so isAllNone must be tested first. An empty list also counts as all-none,
        // since 0 equals 0.
        return when {
            isAllNone -> {
                val iResult = EventLogger.statusNone
                val sText = context.getString(R.string.journal_other)
                (iResult to sText)
            }
            isAllAdded -> {
                val iResult = EventLogger.statusAdded
                val sText =
                    context.getString(R.string.journal_fully_sended, fillInSize, filteredItemNotNone.size)
                (iResult to sText)
            }
            else -> {
                val iResult = EventLogger.statusPending
                val noty = R.string.noty_journal_fully_sended
                val sText = if (bStart) context.getString(
                    noty,
                    pendingSize,
                    filteredItemNotNone.size
                )
                else context.getString(R.string.journal_need_sended, pendingSize, filteredItemNotNone.size)
                (iResult to sText)
            }
        }
    }
}
