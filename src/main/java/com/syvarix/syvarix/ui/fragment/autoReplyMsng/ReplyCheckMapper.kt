package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.r.d_2

/**
 * Calls plain saveReply, so each result is a bare flag with no rule attached.
 */
object ReplyCheckMapper : d_2<AutoReplyRule2, Observable<Boolean>> {
    override fun a(it: AutoReplyRule2): Observable<Boolean> = AutoReplyMsgUtils.getRepository()
        .saveReply(it)

}
