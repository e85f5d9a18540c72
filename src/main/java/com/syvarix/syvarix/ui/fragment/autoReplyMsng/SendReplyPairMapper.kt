/*
 * Maps each rule to the repository's saveReplyWithLimit stream of flag-and-rule pairs;
 * buildContactPages uses it before ReplyListCollector.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function

object SendReplyPairMapper : Function<AutoReplyRule2, Observable<Pair<Boolean, AutoReplyRule2>>> {
    override fun apply(it: AutoReplyRule2): Observable<Pair<Boolean, AutoReplyRule2>> = AutoReplyMsgUtils.getRepository()
        .saveReplyWithLimit(it)

}
