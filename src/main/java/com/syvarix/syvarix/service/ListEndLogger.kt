package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function

class ListEndLogger(private val list: List<Any>) : Function<List<SmsMessage2>,List<SmsMessage2>> {
    /**
     * Pass-through step: the list is returned as is. The logged size is that of the list given at
     * construction.
     */
    override fun apply(it: List<SmsMessage2>): List<SmsMessage2> {
        logListEnd(it)
        return it
    }

    fun logListEnd(results: List<SmsMessage2>): List<SmsMessage2> {
        AppLog.info(
                WorkManagerForSms.perfTag,
                " - SEND flatmap  end from to list - it.size = ${list.size}"
        );
        return results;
    }
}
