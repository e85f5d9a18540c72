/*
 * Prints the stack trace and reports the throwable to ErrorReporter, tagged SendMessengerUtils.TAG
 * followed by saveAmoPush.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object SendMessengerSaveErrorLoggerAlt : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ErrorReporter.report(SendMessengerUtils.TAG + "saveAmoPush", t)
    }
}
