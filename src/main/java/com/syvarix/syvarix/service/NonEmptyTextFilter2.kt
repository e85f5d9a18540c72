package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.SmsMessage2
import io.reactivex.functions.Predicate

object NonEmptyTextFilter2 : Predicate<SmsMessage2> {

    /**
     * Keeps only messages with a category; null or empty ones are dropped.
     */
    override fun test(it: SmsMessage2): Boolean {
        return !it.category.isNullOrEmpty()
    }

}
