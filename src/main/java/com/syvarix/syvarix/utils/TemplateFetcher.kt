/*
 * Ignores its String input and returns the ApiClient template Observable unchanged, so request
 * errors reach the subscriber.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.messaging.template.MessageTemplate
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * Fetch template from server
 */
object TemplateFetcher : Function<String, Observable<MessageTemplate>> {
    override fun apply(it: String): Observable<MessageTemplate> =
        ApiClient.getInstance().getTemplate()

}
