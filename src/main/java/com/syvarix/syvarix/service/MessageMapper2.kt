/*
 * Builds a fresh SmsMessage2 for each MessengerMessage. The number is copied into title and tag,
 * the text goes into category, synced and visible are set to true, and every result is stamped
 * with the uuid given at construction.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.utils.MessagesUtil
import io.reactivex.functions.Function

class MessageMapper2(private val uuid: String) : Function<MessengerMessage, SmsMessage2> {
    override fun apply(it: MessengerMessage): SmsMessage2 = SmsMessage2().apply {
        title = it.number
        tag = it.number
        category = it.text
        synced = true
        visible = true
        this.uuid = this@MessageMapper2.uuid
        // The same uuid is also used as sequenceTag here, and attempts is -4, whereas
        // ScheduledMessageMapper uses 4 and sets no sequenceTag.
        attempts = -4
        sequenceTag = this@MessageMapper2.uuid
        simIndex = MessagesUtil.MessageType.accessor.pattern
    }
}
