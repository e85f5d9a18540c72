/*
 * Appends a newline and a wa.me link for the card's WhatsApp number; an empty number leaves the
 * text unchanged.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.BusinessCard
import io.reactivex.functions.Function

class WhatsAppAppender(private val card: BusinessCard) : Function<String, String> {
    override fun apply(it: String): String =
        it + (if (card.whatsapp!!.isEmpty()) "" else "\nWhatsApp: wa.me/${card.whatsapp}")
}
