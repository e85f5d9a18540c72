package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.Observable
import io.reactivex.functions.Function

object CallToMessages : Function<JournalCallEntry, Observable<SmsMessage2>> {

    /**
     * Always passes the default pattern type, and goes through attachPatternSource rather than the
     * attachPattern used by CallToMessagesDefault.
     */
    override fun apply(it: JournalCallEntry): Observable<SmsMessage2> {
        return MessagesUtil.instanceLazy.createMessageFromJournal(it, PatternUtil.PatternType.Companion.defaultType())
    }

}
