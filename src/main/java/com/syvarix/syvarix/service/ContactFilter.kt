/*
 * RxJava mapping step that filters an untyped list of call entries by a shared boolean flag. It
 * returns a new mutable list and logs the sizes before and after.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref

class ContactFilter(private val filterRef: Ref.BooleanRef): Function<Any, Any> {
    override fun apply(t: Any): Any {
        val it = t as List<JournalCallEntry>
        var listForFilter: MutableList<JournalCallEntry>
        run {
            AppLog.logger.info(WorkManagerForSms.logTag, "перед фильтром контакт  не контакт it size = " + it!!.size)
            AppLog.logger.info(WorkManagerForSms.perfTag, "перед фильтром контакт  не контакт it size = " + it!!.size)
            listForFilter = it!!.filter {
                // The flag is read from the shared Ref when filtering runs. True keeps every
                // entry; false keeps only non-outgoing ones, so [outgoing, incoming] becomes
                // [incoming].
                val isContact = filterRef.element
                val isOutgoingCall = it.isOutgoing
                isContact || !isOutgoingCall
            }.toMutableList()
            AppLog.logger.info(WorkManagerForSms.logTag, "после фильтра контакт  не контакт it size = " + listForFilter.size)
            AppLog.logger.info(WorkManagerForSms.perfTag, "после фильтра контакт  не контакт it size = " + listForFilter.size)

        }
        return listForFilter
    }
}
