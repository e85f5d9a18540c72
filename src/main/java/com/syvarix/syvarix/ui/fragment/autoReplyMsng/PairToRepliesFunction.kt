package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2 as MDAutoReplyMsg
import io.reactivex.functions.Function
import io.reactivex.Observable

object PairToRepliesFunction : Function<Pair<Int, List<MDAutoReplyMsg>>, Observable<MDAutoReplyMsg>> {
    /**
     * The Int half of the pair is ignored. Only the reply list is passed to Observable.u.
     */
    override fun apply(it: Pair<Int, List<MDAutoReplyMsg>>): Observable<MDAutoReplyMsg> {
        return Observable.fromIterable(it.second)
    }
}
