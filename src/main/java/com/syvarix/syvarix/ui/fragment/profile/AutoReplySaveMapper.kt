package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import io.reactivex.functions.Function
import io.reactivex.j_2

/**
 * Turns each auto-reply rule into its save result from AutoReplyMsgUtils.
 */
object AutoReplySaveMapper : Function<AutoReplyRule2, j_2<Boolean>> {
    override fun apply(o: AutoReplyRule2): j_2<Boolean> =
        AutoReplyMsgUtils.instance.saveReply(o)

}
