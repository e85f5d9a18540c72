/*
 * Normalizes the message's number in place with PrefixUtil and returns the same instance. A null
 * number stays null.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.utils.PrefixUtil
import io.reactivex.functions.Function

internal object PhoneNormalizer : Function<MessengerMessage, MessengerMessage> {
    override fun apply(t: MessengerMessage): MessengerMessage {
        t.number?.let { t.number = PrefixUtil.getInstanceLazy().normalizeNumber(it) }

        return t
    }
}
