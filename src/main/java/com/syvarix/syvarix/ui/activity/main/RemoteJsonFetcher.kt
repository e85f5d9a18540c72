/*
 * Turns a string into the JSON Observable returned by ApiClient.requestJson, as an RxJava mapping
 * function.
 */
package com.syvarix.syvarix.ui.activity.main

import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.functions.Function
import io.reactivex.Observable
import org.json.JSONObject

object RemoteJsonFetcher : Function<String, Observable<JSONObject>> {
    override fun apply(it: String) = ApiClient.getInstance().requestJson(it)
}
