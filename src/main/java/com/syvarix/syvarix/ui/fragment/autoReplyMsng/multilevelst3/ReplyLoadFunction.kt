package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.j_2
import io.reactivex.r.d_2

object ReplyLoadFunction : d_2<String, j_2<MutableList<AutoReplyRule2>>> {

    /**
     * The incoming string is ignored; it only triggers loading the company replies.
     */
    override fun a(it: String): j_2<MutableList<AutoReplyRule2>> {
        return MultiReplyUtils.getInstance().getCompanyRepliesObservable()
    }
}
