package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.MDAutoReplyMsg
import io.reactivex.functions.Function
import io.reactivex.j_2

object PairToRepliesFunction : Function<Pair<Int, List<MDAutoReplyMsg>>, j_2<MDAutoReplyMsg>> {
    /**
     * The Int half of the pair is ignored. Only the reply list is passed to j_2.u.
     */
    override fun apply(it: Pair<Int, List<MDAutoReplyMsg>>): j_2<MDAutoReplyMsg> {
        return j_2.u(it.second)
    }
}
