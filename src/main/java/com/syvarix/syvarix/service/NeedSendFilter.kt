package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.EventLogger
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref

// The filtered list is also written into the caller's holder.
class NeedSendFilter(private val result: Ref.ObjectRef<List<JournalCallEntry>?>) : Function<List<JournalCallEntry>, List<JournalCallEntry>?> {

    override fun apply(it: List<JournalCallEntry>): List<JournalCallEntry>? {
        AppLog.info(WorkManagerForSms.logTag, "перед фильтром NEED_SEND it size = ${it.size}")
        AppLog.info(WorkManagerForSms.perfTag, "перед фильтром NEED_SEND it size = ${it.size}")
        // Keeps only entries whose simSlot equals EventLogger.statusPending. The mutable copy is
        // stored in result and also returned, so the caller's holder and the next step see the
        // same list. Empty input gives an empty list, never null.
        result.element = it.filter {
            AppLog.info(WorkManagerForSms.logTag, "фильтр NEED_SEND it status = ${it.simSlot}")
            it.simSlot == EventLogger.statusPending
        }.toMutableList()
        AppLog.info(WorkManagerForSms.logTag, "после фильтра NEED_SEND it size = ${result.element?.size}")
        AppLog.info(WorkManagerForSms.perfTag, "после фильтра NEED_SEND it size = ${result.element?.size}")
        AppLog.info("- DUBLINS -", "после фильтра NEED_SEND it size = ${result.element?.size}")
        return result.element
    }
}
