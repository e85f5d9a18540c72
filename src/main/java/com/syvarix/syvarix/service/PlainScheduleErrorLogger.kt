/*
 * Rx error consumer that prints the stack trace and reports the throwable to ErrorReporter under
 * OneSignalPush.TAG with a fixed suffix appended directly, with no separator.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object PlainScheduleErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.reportError(OneSignalPush.TAG+"saveAmoPush", e)
    }
}
