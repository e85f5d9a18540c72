/*
 * Maps a Boolean-message pair to its message and drops the flag. It takes the same pair type that
 * FirstTrueFilter tests.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import io.reactivex.functions.Function

internal object SecondItemMapper : Function<Pair<Boolean, MessengerMessage>, MessengerMessage> {
    override fun apply(t: Pair<Boolean, MessengerMessage>) = t.second
}
