/*
 * Normalizes the number in place with PrefixUtil. If the Russian country setting is on and the
 * result begins with 7, it adds a leading plus. A null number is never changed.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.PrefixUtil
import io.reactivex.functions.Function

internal object PhoneNormalizerWithPlusAlt : Function<MessengerMessage, MessengerMessage> {
    override fun apply(t: MessengerMessage): MessengerMessage {
        t.number?.let { t.number = PrefixUtil.getInstanceLazy().normalizeNumber(it) }
        val number = t.number.orEmpty()
        var localNumber = number

        // Example: 79001234567 becomes +79001234567 only while isCountryRu is true. Without that
        // setting, the normalized number is returned as it is.
        if (PrefHelper.getInstance().isCountryRu && localNumber.startsWith("7", ignoreCase = true)) {
            localNumber = "+$localNumber"
            t.number = localNumber
        }
        return t
    }
}
