/*
 * RxJava mapping step that returns a new mutable list of only those call entries stamped more than
 * 300000 ms before now.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function
import org.joda.time.DateTime

object StaleCallsDateFilter : Function<Any, Any> {
    override fun apply(t: Any): List<JournalCallEntry> {
        val it = t as List<JournalCallEntry>
        AppLog.logger.info(WorkManagerForSms.logTag, "перед фильтром 5 МИНУТ it size = " + it!!.size)
        val listForFilter = it.filter {
            val time = DateTime.now()
            // The current time is taken again for each entry. With now 1000000, a timestamp of
            // 650000 gives 350000 and is kept; 700000 gives exactly 300000 and is dropped, as are
            // future timestamps.
            val deltaTimeStamp = time.millis - it.timestamp
            AppLog.logger.info(WorkManagerForSms.logTag, "фильтрация 5 МИНУТ - Date.Now = " + time.millis.toString() + " - it.time = " + it?.timestamp.toString() + " - data raznica = " + deltaTimeStamp.toString())
            deltaTimeStamp > 300000L
        }.toMutableList()
        AppLog.logger.info(WorkManagerForSms.logTag, "после фильтром 5 МИНУТ it size = " + listForFilter.size)
        return listForFilter
    }
}
