package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.j_2
import io.reactivex.r.d_2

object CallToMessages : d_2<JournalCallEntry, j_2<SmsMessage2>> {

    /**
     * Always passes the default pattern type, and goes through attachPatternSource rather than the
     * attachPattern used by CallToMessagesDefault.
     */
    override fun a(it: JournalCallEntry): j_2<SmsMessage2> {
        return MessagesUtil.instanceLazy.attachPatternSource(it, PatternUtil.PatternType.Companion.defaultType())
    }

}
