/*
 * Normalizes the number in place as PhoneNormalizer does. Then, when the Russian country setting
 * is on, it puts a plus in front of a number that begins with 7. A null number stays null, because
 * its empty form cannot start with 7.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.PrefixUtil
import io.reactivex.functions.Function

internal object PhoneNormalizerWithPlus : Function<MessengerMessage, MessengerMessage> {
    override fun apply(t: MessengerMessage): MessengerMessage {
        t.number?.let { t.number = PrefixUtil.getInstanceLazy().normalizeNumber(it) }
        val number = t.number.orEmpty()
        var localNumber = number

        // Example: with isCountryRu, the normalized 79001234567 becomes +79001234567. A number
        // that already starts with + is left as it is.
        if (PrefHelper.getInstance().isCountryRu && localNumber.startsWith("7", ignoreCase = true)) {
            localNumber = "+$localNumber"
            t.number = localNumber
        }
        return t
    }
}
