/*
 * Keeps pairs whose first Boolean is true; the paired MessengerMessage passes through untouched.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import io.reactivex.functions.Predicate

object SuccessPairFilter : Predicate<Pair<Boolean, MessengerMessage>> {
    override fun test(pair: Pair<Boolean, MessengerMessage>) = pair.first
}
