package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog

internal object NotEmptyFilter : io.reactivex.r.e_2<Boolean> {

    override fun a(it: Boolean): Boolean {
        AppLog.logger.e("CreateAutoReply", " - filter flatMap getList = isEmpty = $it")
        // Inverts the flag, so true is returned only when the input is false.
        return !it
    }
}
