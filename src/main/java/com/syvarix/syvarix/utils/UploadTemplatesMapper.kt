package com.syvarix.syvarix.utils

import com.google.gson.Gson
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.messaging.template.MessageTemplate
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.functions.Function

object  UploadTemplatesMapper : Function<List<SmsPattern>, io.reactivex.j_2<MessageTemplate>>{
	override fun apply(it: List<SmsPattern>): io.reactivex.j_2<MessageTemplate> {
		val gson = Gson()
		// The whole pattern list is serialized into one JSON string, which is sent as the single
		// template field.
		val resultString = gson.toJson(it)
		val temp = MessageTemplate().apply { template = resultString }
		return ApiClient.instance.postTemplate(temp)
	}
}
