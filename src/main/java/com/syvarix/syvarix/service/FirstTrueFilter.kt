/*
 * Predicate on Boolean-message pairs that keeps a pair only when its Boolean is true.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import io.reactivex.functions.Predicate

internal object FirstTrueFilter : Predicate<Pair<Boolean, MessengerMessage>> {
    override fun test(t: Pair<Boolean, MessengerMessage>) = t.first
}
