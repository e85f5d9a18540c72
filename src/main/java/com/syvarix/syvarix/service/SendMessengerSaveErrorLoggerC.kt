/*
 * Prints the given throwable's stack trace and reports it with SendMessengerUtils.TAG and the
 * saveAmoPush suffix.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object SendMessengerSaveErrorLoggerC : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ErrorReporter.report(SendMessengerUtils.TAG + "saveAmoPush", t)
    }
}
