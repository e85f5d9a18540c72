package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.r.c_2

internal object CheckHaveReputationErrorHandler : c_2<Throwable> {

    /**
     * Prints the trace, then reports under its own separate tag.
     */
    override fun a(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.onError("AutoReplySettingsFrg_fCheckHaveCreateReputationCompany", e)
    }

}
