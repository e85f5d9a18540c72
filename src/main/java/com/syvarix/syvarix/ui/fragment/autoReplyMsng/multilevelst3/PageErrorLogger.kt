/*
 * Handles stream errors by printing the stack trace and reporting them under the fragment tag with
 * a fixed suffix.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

internal object PageErrorLogger : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.logError(AutoReplysMsgFragmentSt3.getFragmentTag() + "GetPgile", e)
    }
}
