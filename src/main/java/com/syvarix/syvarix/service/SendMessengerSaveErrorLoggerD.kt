/*
 * Prints the stack trace, then passes the throwable to ErrorReporter using SendMessengerUtils.TAG
 * with saveAmoPush appended.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object SendMessengerSaveErrorLoggerD : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ErrorReporter.report(SendMessengerUtils.TAG + "saveAmoPush", t)
    }
}
