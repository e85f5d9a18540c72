/*
 * Maps a pair of a string and an auto reply rule to an observable of that rule's save result, for
 * use as a mapping step in a reactive chain.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils

import io.reactivex.Observable
import io.reactivex.functions.Function

object SaveAutoReplyMapper : Function<Pair<String, AutoReplyRule2>, Observable<Boolean>> {
    override fun apply(pair: Pair<String, AutoReplyRule2>): Observable<Boolean> {
        return saveObservable(pair)
    }

    private fun saveObservable(pair: Pair<String, AutoReplyRule2>): Observable<Boolean> {
        // Only the rule half of the pair is used, and the emitted Booleans come directly from the
        // save call on the shared utils instance.
        return AutoReplyMsgUtils
            .getInstance()
            .saveReply(pair.second)
    }
}
