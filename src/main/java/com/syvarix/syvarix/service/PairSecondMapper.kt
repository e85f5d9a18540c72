/*
 * Drops the Boolean flag from each pair and emits just its MessengerMessage second element.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import io.reactivex.functions.Function

object PairSecondMapper : Function<Pair<Boolean, MessengerMessage>, MessengerMessage> {
    override fun apply(pair: Pair<Boolean, MessengerMessage>) = pair.second
}
