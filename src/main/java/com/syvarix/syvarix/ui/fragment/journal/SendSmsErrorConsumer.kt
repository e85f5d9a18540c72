/*
 * Prints the stack trace of an SMS send error, then reports it to ErrorReporter under the adapter
 * tag plus ".sendSms".
 */
package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

internal object SendSmsErrorConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable?) {
        throwable?.printStackTrace()
        ErrorReporter.logError(JournalAdapter.tag + ".sendSms", throwable!!)
    }
}
