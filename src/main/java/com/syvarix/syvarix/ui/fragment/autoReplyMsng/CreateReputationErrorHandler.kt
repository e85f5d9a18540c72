/*
 * Error consumer for creating a reputation company reply: it prints the stack trace, then passes
 * the throwable to ErrorReporter with a fixed tag.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

/**
 * ERROR create reputation company
 */
internal object CreateReputationErrorHandler : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.onError("AutoReplySettingsFrg_createReputationCompanyReply", e)
    }

}
