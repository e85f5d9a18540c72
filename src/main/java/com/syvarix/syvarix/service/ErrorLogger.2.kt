package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object ErrorLogger : Consumer<Throwable> {
    /**
     * The logged message may be null; the throwable always goes to ErrorReporter.
     */
    override fun accept(t: Throwable) {
        AppLog.info(WorkManagerForSms.perfTag, " - Последний MAP - 1 - it size = ${t.message}")
        ErrorReporter.report("WorkManagerForSms", t)
    }
}
