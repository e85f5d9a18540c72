/*
 * Maps a (flag, message) pair to its message alone, dropping the Boolean first element that
 * SuccessFlagFilter tests.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import io.reactivex.functions.Function
import kotlin.Pair

object ExtractMessageMapper : Function<Pair<Boolean, MessengerMessage>, MessengerMessage> {
    override fun apply(it: Pair<Boolean, MessengerMessage>): MessengerMessage = it.second
}
