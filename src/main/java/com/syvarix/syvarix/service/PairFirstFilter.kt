/*
 * Passes only pairs whose Boolean first element is true, leaving the message unchanged.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import io.reactivex.functions.Predicate

object PairFirstFilter : Predicate<Pair<Boolean, MessengerMessage>> {
    override fun test(pair: Pair<Boolean, MessengerMessage>) = pair.first
}
