package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.r.c_2

object ErrorLogger : c_2<Throwable> {
    /**
     * The logged message may be null; the throwable always goes to ErrorReporter.
     */
    override fun a(t: Throwable) {
        AppLog.info(WorkManagerForSms.perfTag, " - Последний MAP - 1 - it size = ${t.message}")
        ErrorReporter.report("WorkManagerForSms", t)
    }
}
