/*
 * Turns the whole pattern list into one JSON array string with Gson, sets it as the template of a
 * new MessageTemplate and returns ApiClient's postTemplate stream for it.
 */
package com.syvarix.syvarix.utils

import com.google.gson.Gson
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.messaging.template.MessageTemplate
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.functions.Function
import io.reactivex.Observable

object  UploadTemplatesMapper : Function<List<SmsPattern>, Observable<MessageTemplate>>{
	override fun apply(it: List<SmsPattern>): Observable<MessageTemplate> {
		val gson = Gson()
		val resultString = gson.toJson(it)
		val temp = MessageTemplate().apply { template = resultString }
		return ApiClient.instance.postTemplate(temp)
	}
}
