/*
 * Prints the stack trace and reports the throwable to ErrorReporter under OneSignalPush.TAG plus a
 * fixed suffix, with no separator.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object SaveErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.reportError(OneSignalPush.TAG+"saveAmoPush", e)
    }
}
