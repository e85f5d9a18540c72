/*
 * Prints the throwable's stack trace, then passes it to ErrorReporter tagged with the plain
 * OneSignalPush.TAG.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object LogErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.reportError(OneSignalPush.TAG, e)
    }
}
