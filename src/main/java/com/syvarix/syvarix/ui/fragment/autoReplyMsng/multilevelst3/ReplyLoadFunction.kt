/*
 * Used as the flatMap step in the adapter's loadReplies. It ignores its string input and returns
 * the company-replies observable from MultiReplyUtils, copying each emitted collection into a new
 * mutable list.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function

object ReplyLoadFunction : Function<String, Observable<MutableList<AutoReplyRule2>>> {

    override fun apply(it: String): Observable<MutableList<AutoReplyRule2>> {
        return MultiReplyUtils.getInstance().getCompanyRepliesObservable().map { it.toMutableList() }
    }
}
