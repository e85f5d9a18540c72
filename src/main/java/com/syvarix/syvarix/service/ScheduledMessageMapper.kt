/*
 * Builds a new SmsMessage2 for each MessengerMessage. The number goes to title and tag, the text
 * goes to category, both flags are set to true, and each result gets the constructor's uuid.
 * Unlike MessageMapper2, it sets attempts to 4 and leaves sequenceTag unset.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.utils.MessagesUtil
import io.reactivex.functions.Function

class ScheduledMessageMapper(private val uuid : String) : Function<MessengerMessage, SmsMessage2> {
    override fun apply(it: MessengerMessage): SmsMessage2 = SmsMessage2().apply {
        title = it.number
        tag = it.number
        category = it.text
        synced = true
        visible = true
        this.uuid = this@ScheduledMessageMapper.uuid
        attempts = 4
        simIndex = MessagesUtil.MessageType.accessor.pattern
    }
}
