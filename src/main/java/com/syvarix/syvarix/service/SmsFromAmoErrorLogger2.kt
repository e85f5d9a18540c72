/*
 * Prints the stack trace and reports under OneSignalPush.TAG plus .smsFromAmoCRM; reporting
 * requires a non-null throwable.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object SmsFromAmoErrorLogger2 : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        t?.printStackTrace()
        ErrorReporter.report(OneSignalPush.TAG + ".smsFromAmoCRM", t!!)
    }
}
