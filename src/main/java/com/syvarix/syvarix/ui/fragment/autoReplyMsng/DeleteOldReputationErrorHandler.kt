/*
 * Reports the throwable to ErrorReporter before printing its stack trace, the reverse of the order
 * the other reputation error handlers use.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

/**
 * Delete old reputation company ERROR
 */
internal object DeleteOldReputationErrorHandler : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        ErrorReporter.onError("AutoReplySettingsFrg_alert_delete_old_reputation_company", e)
        e.printStackTrace()
    }

}
