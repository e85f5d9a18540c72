/*
 * Builds a synced, visible SmsMessage2 from a MessengerMessage. The number fills both title and
 * tag, the text fills category, and the message gets the uuid given at construction and the
 * default SIM index.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.utils.MessagesUtil
import io.reactivex.functions.Function

internal class ZeroStatusMessageMapper(private val uuid: String) : Function<MessengerMessage, SmsMessage2> {
    override fun apply(t: MessengerMessage): SmsMessage2 {
        val message = SmsMessage2()
        message.title = t.number
        message.tag = t.number
        message.category = t.text
        message.synced = true
        message.visible = true
        message.uuid = uuid
        // Attempts starts at 0 here, while MessageMapper builds an otherwise identical message
        // with -4.
        message.attempts = 0
        message.simIndex = MessagesUtil.MessageType.accessor.defaultSimIndex

        return message
    }
}
