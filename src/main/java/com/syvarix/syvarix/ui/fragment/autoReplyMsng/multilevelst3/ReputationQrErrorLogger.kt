/*
 * Handles reputation QR code errors: prints the stack trace and logs the error under the fragment
 * tag plus a suffix.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

internal object ReputationQrErrorLogger : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.logError(AutoReplysMsgFragmentSt3.getFragmentTag() + "_alert_create_reputation_qrcode", e)
    }
}
