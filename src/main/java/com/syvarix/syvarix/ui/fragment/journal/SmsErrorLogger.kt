/*
 * Error consumer that prints the throwable's stack trace and reports it under the adapter's
 * sendSms tag.
 */
package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.utils.ErrorReporter

import io.reactivex.functions.Consumer

internal object SmsErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable?) {
        e?.printStackTrace()
        ErrorReporter.logError("${JournalAdapter.tag}.sendSms", e!!)
    }
}
