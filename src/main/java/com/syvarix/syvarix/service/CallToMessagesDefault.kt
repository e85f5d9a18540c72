package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.MessagesUtil
import io.reactivex.Observable
import io.reactivex.functions.Function

object CallToMessagesDefault : Function<JournalCallEntry, Observable<SmsMessage2>> {
    /**
     * No pattern type is passed here, so MessagesUtil decides which pattern applies.
     */
    override fun apply(it: JournalCallEntry): Observable<SmsMessage2> {
        return MessagesUtil.instanceLazy.createMessageFromJournal(it)
    }

}
