package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

/**
 * RxJava error consumer that logs the throwable's message under the performance tag and under "-
 * DUBLINS -". It prints the stack trace to standard error, then hands the throwable to
 * ErrorReporter labelled "WorkManagerForSms".
 */
object SubscribeErrorHandler : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        AppLog.logger.info(WorkManagerForSms.perfTag, " - ERROR do work sub = ${it?.message.toString()}")
        AppLog.logger.info("- DUBLINS -", " SEND obs.from(list).subscribe_error: it = " + it.message + " ")
        it?.printStackTrace()
        ErrorReporter.report("WorkManagerForSms", it)
    }
}
