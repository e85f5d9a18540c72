package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.r.c_2

internal object CheckReputationErrorHandler : c_2<Throwable> {

    /**
     * Uses the same tag as CreateReputationErrorHandler, so reports cannot separate these two
     * failures.
     */
    override fun a(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.onError("AutoReplySettingsFrg_createReputationCompanyReply", e)
    }

}
