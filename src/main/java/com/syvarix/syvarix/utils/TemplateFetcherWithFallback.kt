/*
 * Ignores its String input and requests the template from ApiClient, replacing any failure with a
 * default MessageTemplate so that the stream never ends in an error.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.messaging.template.MessageTemplate
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.Observable
import io.reactivex.functions.Function

object TemplateFetcherWithFallback : Function<String, Observable<MessageTemplate>> {
    override fun apply(it: String): Observable<MessageTemplate> {
        // Catches exceptions thrown while creating the Observable; onErrorReturn covers errors it emits later.
        return try {
             ApiClient.getInstance().getTemplate().onErrorReturn { MessageTemplate() }
        } catch (e: Exception) {
            // Only this synchronous failure path is logged; errors emitted later by the request
            // are replaced silently.
            AppLog.logger.e("GetTamplate", "errot retro =" + it.toString())

            Observable.just(MessageTemplate())

        }

    }

}
