package com.syvarix.syvarix.service

import com.syvarix.syvarix.data.messages.SmsMessage
import io.reactivex.functions.Predicate

/**
 * Passes a message only when its category is neither null nor empty.
 */
object NonEmptyTextFilter : Predicate<SmsMessage> {
    override fun test(it: SmsMessage) = !it.category.isNullOrEmpty()
}
