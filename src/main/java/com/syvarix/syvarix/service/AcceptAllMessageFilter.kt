/*
 * RxJava predicate that accepts every MessengerMessage, leaving the stream it filters unchanged.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import io.reactivex.functions.Predicate

internal object AcceptAllMessageFilter : Predicate<MessengerMessage> {
    override fun test(t: MessengerMessage) = true
}
