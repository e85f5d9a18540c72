/*
 * RxJava error consumer that logs the throwable's message under the performance tag, then passes
 * it to ErrorReporter labelled "WorkManagerForSms".
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object MapErrorHandler : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        AppLog.logger.info(WorkManagerForSms.perfTag, " - Последний MAP - 1 - it size = " + it.message.toString())
        ErrorReporter.report("WorkManagerForSms", it)
    }
}
