/*
 * Builds a new SmsMessage2 from a MessengerMessage. The number becomes both title and tag, and the
 * text becomes category. The message is marked as synced and visible, stamped with the uuid given
 * at construction, and gets the default SIM index.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.utils.MessagesUtil
import io.reactivex.functions.Function

internal class MessageMapper(private val uuid: String) : Function<MessengerMessage, SmsMessage2> {
    override fun apply(t: MessengerMessage): SmsMessage2 {
        val message = SmsMessage2()
        message.title = t.number
        message.tag = t.number
        message.category = t.text
        message.synced = true
        message.visible = true
        message.uuid = uuid
        // Attempts is set to -4. ZeroStatusMessageMapper builds the same message but sets 0 here.
        message.attempts = -4
        message.simIndex = MessagesUtil.MessageType.accessor.defaultSimIndex

        return message
    }
}
