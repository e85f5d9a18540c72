/*
 * Flattens each rule into the Boolean stream from the repository's saveReply;
 * buildCreateReplyPages collects these flags with toList.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function

object ReplyCheckMapper : Function<AutoReplyRule2, Observable<Boolean>> {
    override fun apply(it: AutoReplyRule2): Observable<Boolean> = AutoReplyMsgUtils.getRepository()
        .saveReply(it)

}
