/*
 * Parses the template string as a JSON array of SmsPattern into a mutable list.
 */
package com.syvarix.syvarix.utils

import com.google.gson.Gson
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.messaging.template.MessageTemplate
import io.reactivex.functions.Function

object PatternJsonParser : Function<MessageTemplate, List<SmsPattern>> {
    override fun apply(it: MessageTemplate): List<SmsPattern> {
        return try {
            val result = Gson().fromJson<Array<SmsPattern>>(it.template, Array<SmsPattern>::class.java).toMutableList()
            result
        } catch (e: Exception) {
            mutableListOf<SmsPattern>()
        }
    }
}
