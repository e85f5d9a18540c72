/*
 * Prints the throwable's stack trace, then reports it to ErrorReporter under
 * SendMessengerUtils.TAG with saveAmoPush appended.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object SendMessengerSaveErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ErrorReporter.report(SendMessengerUtils.TAG + "saveAmoPush", t)
    }
}
