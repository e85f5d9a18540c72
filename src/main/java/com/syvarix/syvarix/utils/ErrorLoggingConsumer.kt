/*
 * Prints a stream error's stack trace and reports it to ErrorReporter under the NotificationUtil
 * tag.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Consumer

internal object ErrorLoggingConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        val filterName: String = NotificationUtil.TAG
        ErrorReporter.report(filterName, t)
    }
}
