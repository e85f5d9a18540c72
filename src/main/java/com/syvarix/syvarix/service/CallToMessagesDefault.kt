package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.MessagesUtil
import io.reactivex.j_2
import io.reactivex.r.d_2

object CallToMessagesDefault : d_2<JournalCallEntry, j_2<SmsMessage2>> {
    /**
     * No pattern type is passed here, so MessagesUtil decides which pattern applies.
     */
    override fun a(it: JournalCallEntry): j_2<SmsMessage2> {
        return MessagesUtil.instanceLazy.attachPattern(it)
    }

}
