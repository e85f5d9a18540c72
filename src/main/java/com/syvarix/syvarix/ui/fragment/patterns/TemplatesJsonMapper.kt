/*
 * Turns a list of SmsPattern into a server request. Gson serializes the whole list to one JSON
 * array string, which is sent through ApiClient.createTemplates2. Because it returns an
 * Observable, it fits as an RxJava flatMap step.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.google.gson.Gson
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.Observable
import io.reactivex.functions.Function
import org.json.JSONObject

class TemplatesJsonMapper : Function<List<SmsPattern>, Observable<JSONObject>> {

    override fun apply(t: List<SmsPattern>): Observable<JSONObject> {
        return toJsonRequest(t)
    }

    fun toJsonRequest(list: List<SmsPattern>): Observable<JSONObject> {
        // Builds a new Gson on every call; an empty list becomes "[]" and is still sent.
        val gson = Gson()
        val body = gson.toJson(list)
        return ApiClient.instance.createTemplates2(body)
    }

    companion object {
        val instance = TemplatesJsonMapper()
    }
}
