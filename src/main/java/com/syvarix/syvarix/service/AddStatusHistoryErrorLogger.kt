/*
 * Rx error consumer that prints the stack trace, then reports the throwable to ErrorReporter under
 * OneSignalPush.TAG followed by "_addStatusHistory".
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object AddStatusHistoryErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.reportError(OneSignalPush.TAG+"_addStatusHistory", e)
    }
}
