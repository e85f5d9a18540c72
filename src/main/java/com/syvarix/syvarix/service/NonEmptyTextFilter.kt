/*
 * RxJava predicate on SMS messages that is true only when category is neither null nor empty.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.SmsMessage2 as SmsMessage
import io.reactivex.functions.Predicate

object NonEmptyTextFilter : Predicate<SmsMessage> {
    override fun test(it: SmsMessage) = !it.category.isNullOrEmpty()
}
