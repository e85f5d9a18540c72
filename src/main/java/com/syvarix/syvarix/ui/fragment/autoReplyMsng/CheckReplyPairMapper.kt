package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.r.d_2

/**
 * Same saveReplyWithLimit call as SendReplyPairMapper, used by toPages so ReplySubListCollector
 * still gets each rule.
 */
object CheckReplyPairMapper : d_2<AutoReplyRule2, Observable<Pair<Boolean, AutoReplyRule2>>> {
    override fun a(it: AutoReplyRule2): Observable<Pair<Boolean, AutoReplyRule2>> = AutoReplyMsgUtils.getRepository()
        .saveReplyWithLimit(it)

}
