/*
 * Ignores its string input and returns MultiReplyUtils.fetchAndSplitReplies. Each emitted list
 * becomes a new mutable copy, so a subscriber can reverse or edit it in place.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2 as MDAutoReplyMsg
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyUtils
import io.reactivex.functions.Function
import io.reactivex.Observable

object FetchRepliesFunction: Function<String, Observable<MutableList<MDAutoReplyMsg>> > {
    override fun apply(it: String): Observable<MutableList<MDAutoReplyMsg>> {
        return MultiReplyUtils.getInstance().fetchAndSplitReplies().map { it.toMutableList() }
    }

}
