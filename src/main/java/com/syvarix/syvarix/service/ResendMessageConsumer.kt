/*
 * For each non-null message, calls ApiClient.service.sendStatus2 with the message id as text,
 * status "3" and a fixed explanation; a null message does nothing.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.functions.Consumer

object ResendMessageConsumer : Consumer<MessengerMessage> {
    override fun accept(message: MessengerMessage?) {
        message?.apply {
            ApiClient.service.sendStatus2(id.toString(), "3",
                    "Сообщение отправлялось ранее")
        }
    }
}
