/*
 * Forwards one reply-id lookup to the auto-reply repository; the export walk treats a resulting
 * pair as loaded when its first value is 1.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.ImportExportAutoReply

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils

import io.reactivex.Observable

internal object ReplyFetcher {
    fun loadReply(sIdReply: String): Observable<Pair<Int, AutoReplyRule2?>> = AutoReplyMsgUtils.getRepository().loadReplyObservable(sIdReply)
}
