/*
 * Prints the stack trace and reports the throwable to ErrorReporter under OneSignalPush.TAG
 * followed by a dot-prefixed suffix.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object SmsFromAmoCrmErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable?) {
        e?.printStackTrace()
        ErrorReporter.reportError(OneSignalPush.TAG+".smsFromAmoCRM", e!!)
    }
}
