/*
 * Error consumer that prints the stack trace and reports the throwable under OneSignalPush's tag
 * with saveAmoPush appended.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

internal object SaveAmoPushErrorLogger: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ErrorReporter.report(OneSignalPush.tag + "saveAmoPush", t)
    }
}
