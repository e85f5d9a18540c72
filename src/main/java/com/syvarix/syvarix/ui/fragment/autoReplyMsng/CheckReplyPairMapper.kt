/*
 * Maps each rule to the repository's saveReplyWithLimit stream of flag-and-rule pairs; toPages in
 * AutoReplyGenerator uses it.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function

object CheckReplyPairMapper : Function<AutoReplyRule2, Observable<Pair<Boolean, AutoReplyRule2>>> {
    override fun apply(it: AutoReplyRule2): Observable<Pair<Boolean, AutoReplyRule2>> = AutoReplyMsgUtils.getRepository()
        .saveReplyWithLimit(it)

}
