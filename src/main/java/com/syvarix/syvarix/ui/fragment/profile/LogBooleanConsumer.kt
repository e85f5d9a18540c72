package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog

internal object LogBooleanConsumer : io.reactivex.r.c_2<Boolean> {

    override fun a(b: Boolean) {
        // Only logs the value; nothing else depends on this call.
        AppLog.logger.e("CreateAutoReply", " - sub it = $b - ")
    }
}
