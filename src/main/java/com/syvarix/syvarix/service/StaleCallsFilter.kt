/*
 * RxJava mapping step that keeps call entries whose timestamp is more than 300000 ms before the
 * current time. It returns a new mutable list typed as Any and logs the sizes before and after.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function
import org.joda.time.DateTime

object StaleCallsFilter : Function<Any, Any> {
    override fun apply(t: Any): Any {
        val it = t as List<JournalCallEntry>
        var listForFilter: MutableList<JournalCallEntry>
        run {
            AppLog.logger.info(WorkManagerForSms.logTag, "перед фильтром 5 МИНУТ it size = " + it!!.size)
            listForFilter = it!!.filter {
                val time = DateTime.now()
                val deltaTimeStamp = time.millis - it.timestamp
                AppLog.logger.info(WorkManagerForSms.logTag, "фильтрация 5 МИНУТ - Date.Now = " + time.millis.toString() + " - it.time = " + it?.timestamp.toString() + " - data raznica = " + deltaTimeStamp.toString())
                // The comparison is strict, so an entry exactly 300000 ms old is dropped, and so
                // are negative deltas from future timestamps. The current time is re-read for each
                // entry.
                val notEarlyCallIn5Minutes = deltaTimeStamp > 300000L
                notEarlyCallIn5Minutes
            }.toMutableList()
            AppLog.logger.info(WorkManagerForSms.logTag, "после фильтром 5 МИНУТ it size = " + listForFilter.size)

        }
        return listForFilter
    }
}
