package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.SmsMessage2
import io.reactivex.r.e_2

object NonEmptyTextFilter2 : e_2<SmsMessage2> {

    /**
     * Keeps only messages with a category; null or empty ones are dropped.
     */
    override fun a(it: SmsMessage2): Boolean {
        return !it.category.isNullOrEmpty()
    }

}
