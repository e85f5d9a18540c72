/*
 * Serializes the whole pattern list to JSON with Gson and stores it in a new MessageTemplate. It
 * returns the API client's putTemplate observable for that template.
 */
package com.syvarix.syvarix.utils

import com.google.gson.Gson
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.messaging.template.MessageTemplate
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.functions.Function
import io.reactivex.Observable

object PatternListUploadMapper : Function<List<SmsPattern>, Observable<MessageTemplate>> {

    override fun apply(patterns: List<SmsPattern>): Observable<MessageTemplate> {
        // An empty list serializes to [], which is still uploaded.
        val json = Gson().toJson(patterns)

        val template = MessageTemplate().apply {
            this.template = json
        }

        return ApiClient.getInstance()
            .putTemplate(template)
    }
}
