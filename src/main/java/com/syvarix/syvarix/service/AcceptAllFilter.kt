/*
 * RxJava predicate that lets every MessengerMessage through, so nothing is filtered out.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import io.reactivex.functions.Predicate

internal object AcceptAllFilter : Predicate<MessengerMessage> {
    override fun test(t: MessengerMessage) = true
}
