package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

/**
 * Reusable onError handler that reports under JournalFragment.tag plus ".sendSms".
 */
internal object SendSmsErrorLogger : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        (JournalFragment.tag + ".sendSms").let { tag ->
            ErrorReporter.report(tag, it)
        }
    }
}
