package com.syvarix.syvarix.ui.activity.main

import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.functions.Function
import io.reactivex.j_2
import org.json.JSONObject

object RemoteJsonFetcher : Function<String, j_2<JSONObject>> {
    /**
     * Same mapping as RemoteRequestMapper: each string goes to requestJson.
     */
    override fun apply(it: String) = ApiClient.getInstance().requestJson(it)
}
