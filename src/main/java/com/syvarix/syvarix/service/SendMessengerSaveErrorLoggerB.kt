/*
 * Dumps the throwable's stack trace, then sends it to ErrorReporter under SendMessengerUtils.TAG
 * plus saveAmoPush.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object SendMessengerSaveErrorLoggerB : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ErrorReporter.report(SendMessengerUtils.TAG + "saveAmoPush", t)
    }
}
