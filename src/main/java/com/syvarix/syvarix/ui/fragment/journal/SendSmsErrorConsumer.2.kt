package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

/**
 * Error handler for SMS sending: prints the trace and reports it.
 */
object SendSmsErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        it?.printStackTrace()
        ErrorReporter.report(JournalFragment.tag + ".sendSms", it)
    }
}
