package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.j_2
import io.reactivex.r.d_2

internal object ReputationCompanyMapper : d_2<AutoReplyRule2, j_2<Boolean>> {

    /**
     * Returns saveReply's result for each rule as is, adding no handling of its own.
     */
    override fun a(it: AutoReplyRule2): j_2<Boolean> {
        return AutoReplyMsgUtils.getInstance().saveReply(it)
    }

}
