/*
 * Maps any incoming BusinessCard, whose contents are ignored, to the auto-reply helper's
 * template-availability Observable, so it can serve as an RxJava flatMap step.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.Observable
import io.reactivex.functions.Function

internal object AutoReplyListFunction : Function<BusinessCard, Observable<Boolean>?> {

    override fun apply(it: BusinessCard): Observable<Boolean>? {
        AppLog.logger.e("CreateAutoReply", " - flatmap getList - ")
        return AutoReplyMsgUtils.getInstance().observeTemplateAvailable()
    }
}
