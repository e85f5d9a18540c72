package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.r.c_2

internal object AutoReplyDeleteErrorHandler : c_2<Throwable> {

    /**
     * Only logs the failure; nothing is reported or shown to the user.
     */
    override fun a(e: Throwable) {
        e.printStackTrace()
        AppLog.logger.e("AutoReplySettingsFrg", " - ERROR Delete All Reply - ")
    }

}
