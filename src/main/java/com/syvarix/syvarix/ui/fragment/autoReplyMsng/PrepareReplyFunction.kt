package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.MDAutoReplyMsg
import io.reactivex.functions.Function
import io.reactivex.j_2

object PrepareReplyFunction : Function<MDAutoReplyMsg, j_2<Boolean>> {
    /**
     * Each reply is handed unchanged to prepareAutoReply, and its result is returned as is.
     */
    override fun apply(it: MDAutoReplyMsg): j_2<Boolean> {
        return AutoReplyMsgUtils.getInstance().prepareAutoReply(it)
    }

}
