package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.r.c_2

/**
 * Delete old reputation company ERROR
 */
internal object DeleteOldReputationErrorHandler : c_2<Throwable> {

    /**
     * Reports before printing the trace, the reverse of the order the other handlers use.
     */
    override fun a(e: Throwable) {
        ErrorReporter.onError("AutoReplySettingsFrg_alert_delete_old_reputation_company", e)
        e.printStackTrace()
    }

}
