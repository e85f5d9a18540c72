/*
 * Passes a string to ApiClient.requestJson and returns its JSONObject Observable, behaving exactly
 * like RemoteJsonFetcher.
 */
package com.syvarix.syvarix.ui.activity.main

import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.functions.Function
import io.reactivex.Observable
import org.json.JSONObject

object RemoteRequestMapper : Function<String, Observable<JSONObject>> {
    override fun apply(it: String) = ApiClient.getInstance().requestJson(it)
}
