package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.j_2

/**
 * The card argument is never read; the result comes only from observeTemplateAvailable().
 */
internal object AutoReplyListFunction : io.reactivex.r.d_2<BusinessCard, j_2<Boolean>?> {

    override fun a(it: BusinessCard): j_2<Boolean>? {
        AppLog.logger.e("CreateAutoReply", " - flatmap getList - ")
        return AutoReplyMsgUtils.getInstance().observeTemplateAvailable()
    }
}
