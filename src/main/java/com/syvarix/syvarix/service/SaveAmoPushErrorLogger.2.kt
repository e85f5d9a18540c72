package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

/**
 * Prints the stack trace, then reports under TAG with "saveAmoPush" appended directly.
 */
object SaveAmoPushErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.reportError(OneSignalPush.TAG+"saveAmoPush", e)
    }
}
