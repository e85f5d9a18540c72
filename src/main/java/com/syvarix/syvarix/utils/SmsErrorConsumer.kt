/*
 * Prints a stream error and reports it under the NotificationUtil tag with a ".sendSms" suffix.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Consumer

internal object SmsErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        t?.printStackTrace()
        val filterName: String = NotificationUtil.TAG + ".sendSms"
        ErrorReporter.report(filterName, t!!)
    }
}
