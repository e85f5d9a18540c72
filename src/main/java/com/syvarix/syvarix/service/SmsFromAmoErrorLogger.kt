/*
 * Error consumer that prints the stack trace and reports the throwable under OneSignalPush's tag
 * with .smsFromAmoCRM appended.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

internal object SmsFromAmoErrorLogger: Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        t?.printStackTrace()
        ErrorReporter.report(OneSignalPush.tag + ".smsFromAmoCRM", t!!)
    }
}
