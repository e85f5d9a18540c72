/*
 * Rx error consumer that prints the stack trace and reports the throwable to ErrorReporter under
 * the plain OneSignalPush.TAG.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object SpamErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.reportError(OneSignalPush.TAG, e)
    }
}
