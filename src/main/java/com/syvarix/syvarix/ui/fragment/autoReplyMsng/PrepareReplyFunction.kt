/*
 * Passes each reply to AutoReplyMsgUtils.prepareAutoReply and returns that Boolean Observable
 * unchanged, for use in flatMap.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2 as MDAutoReplyMsg
import io.reactivex.functions.Function
import io.reactivex.Observable

object PrepareReplyFunction : Function<MDAutoReplyMsg, Observable<Boolean>> {
    override fun apply(it: MDAutoReplyMsg): Observable<Boolean> {
        return AutoReplyMsgUtils.getInstance().prepareAutoReply(it)
    }

}
