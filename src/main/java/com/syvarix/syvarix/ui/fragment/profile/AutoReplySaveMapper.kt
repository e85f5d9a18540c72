/*
 * Rx Function used with flatMap that turns each auto-reply rule into the Boolean Observable from
 * AutoReplyMsgUtils.instance.saveReply, so the saves run as one stream.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import io.reactivex.functions.Function
import io.reactivex.Observable

object AutoReplySaveMapper : Function<AutoReplyRule2, Observable<Boolean>> {
    override fun apply(o: AutoReplyRule2): Observable<Boolean> =
        AutoReplyMsgUtils.instance.saveReply(o)

}
