package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.r.c_2

/**
 * ERROR create reputation company
 */
internal object CreateReputationErrorHandler : c_2<Throwable> {

    /**
     * Reports under the same tag as CheckReputationErrorHandler, so reports cannot tell these two
     * failures apart.
     */
    override fun a(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.onError("AutoReplySettingsFrg_createReputationCompanyReply", e)
    }

}
