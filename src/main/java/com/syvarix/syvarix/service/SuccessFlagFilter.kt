/*
 * Passes a (flag, message) pair only when its Boolean first element is true; for example, (false,
 * m) is dropped.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import io.reactivex.functions.Predicate
import kotlin.Pair

object SuccessFlagFilter : Predicate<Pair<Boolean, MessengerMessage>> {
    override fun test(it: Pair<Boolean, MessengerMessage>): Boolean = it.first
}
