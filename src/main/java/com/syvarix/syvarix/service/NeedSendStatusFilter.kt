/*
 * RxJava mapping step that keeps only the call entries whose simSlot equals
 * EventLogger.statusPending. It stores that list in a shared Ref and also returns it, so a caller
 * holding the same Ref can read the filtered list after the step runs. Each call overwrites the
 * previous value.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.EventLogger
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref

class NeedSendStatusFilter(private val resultRef: Ref.ObjectRef<MutableList<JournalCallEntry>?>): Function<Any, List<JournalCallEntry>?>{
    override fun apply(t: Any): List<JournalCallEntry>? {
        val it = t as List<JournalCallEntry>
        AppLog.logger.info(WorkManagerForSms.logTag, "перед фильтром NEED_SEND it size = " + it!!.size)
        AppLog.logger.info(WorkManagerForSms.perfTag, "перед фильтром NEED_SEND it size = " + it!!.size)

        // A fresh mutable list replaces resultRef.element on every call; an empty input leaves an
        // empty list there, not null.
        resultRef.element = it.filter {
            AppLog.logger.info(WorkManagerForSms.logTag, "фильтр NEED_SEND it status = " + it?.simSlot.toString())
            it.simSlot == EventLogger.statusPending
        }.toMutableList()
        AppLog.logger.info(WorkManagerForSms.logTag, "после фильтра NEED_SEND it size = " + resultRef?.element?.size.toString())
        AppLog.logger.info(WorkManagerForSms.perfTag, "после фильтра NEED_SEND it size = " + resultRef?.element?.size.toString())
        AppLog.logger.info("- DUBLINS -", "после фильтра NEED_SEND it size = " + resultRef?.element?.size)

        return resultRef.element
    }
}
