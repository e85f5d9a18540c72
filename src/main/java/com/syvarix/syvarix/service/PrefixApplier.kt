/*
 * Normalizes a message's number through PrefixUtil, mutating the message in place and returning
 * that same instance, so it fits an Rx map step.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.utils.PrefixUtil
import io.reactivex.functions.Function

object PrefixApplier : Function<MessengerMessage, MessengerMessage> {

    override fun apply(it: MessengerMessage): MessengerMessage {
        return applyPrefix(it)
    }

    private fun applyPrefix(it: MessengerMessage): MessengerMessage {
        return it.apply {
            // Inside this apply, "this" is the old number string, while "number =" assigns the
            // message's property; a null number is left unchanged.
            number?.apply { number = PrefixUtil.instanceLazy.normalizeNumber(this) }
        }
    }
}
