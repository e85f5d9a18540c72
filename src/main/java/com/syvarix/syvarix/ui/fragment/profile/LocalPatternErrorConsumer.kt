package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog

internal object LocalPatternErrorConsumer : io.reactivex.r.c_2<Throwable> {

    /**
     * Errors are only logged; no state is reset and nothing is retried.
     */
    override fun a(error: Throwable) {
        AppLog.logger.e(
                "GetTamplate",
                "Error Pattern del gen upd = $error"
        )
    }
}
