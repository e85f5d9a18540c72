/*
 * Error consumer that prints the stack trace and reports it under OneSignalPush's tag with
 * saveAmoPush appended.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

internal object SaveAmoPushErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ErrorReporter.report(OneSignalPush.tag + "saveAmoPush", t)
    }
}
