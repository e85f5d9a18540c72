/*
 * RxJava mapping step that filters an untyped list of call entries using a boolean held in a
 * shared Ref. It returns the filtered read-only list and logs the sizes before and after.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref

/**
 * Пропускает все звонки, если флаг установлен, иначе только не исходящие.
 */
class NonContactFilter(private val filterRef: Ref.BooleanRef) : Function<Any, Any> {
    override fun apply(it1: Any): List<JournalCallEntry> {
        val it = it1 as List<JournalCallEntry>
        AppLog.logger.info(WorkManagerForSms.logTag, "перед фильтром контакт  не контакт it size = " + it.size)
        AppLog.logger.info(WorkManagerForSms.perfTag, "перед фильтром контакт  не контакт it size = " + it.size)
        return it.filter {
            // The Ref is read for each entry during filtering, so its value at apply time decides
            // the result. For example, a false flag with three outgoing and two incoming entries
            // yields two.
            val isContact = filterRef.element
            val isOutgoingCall = it.isOutgoing
            isContact || !isOutgoingCall
        }.also {
            AppLog.logger.info(WorkManagerForSms.logTag, "после фильтра контакт  не контакт it size = " + it.size)
            AppLog.logger.info(WorkManagerForSms.perfTag, "после фильтра контакт  не контакт it size = " + it.size)
        }
    }
}
