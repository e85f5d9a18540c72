/*
 * Builds the default SMS patterns for one category. It makes one SmsPattern per type code in
 * templateList, in that order, and takes its text from a header string resource chosen by type,
 * SDK level and category. When the default locale's language is "ru", the text is passed through
 * TextFormatter().scrambleText. Every pattern is marked default and gets its type and the input
 * category; a null context leaves every text empty.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.data.calls.CallLogItem
import io.reactivex.functions.Function
import java.util.Locale

class BuildTemplatesMapper(private val context: Context?) : Function<Int, List<SmsPattern>> {
	override fun apply(it: Int): List<SmsPattern> {
		val currentapiVersion = android.os.Build.VERSION.SDK_INT
		val preferedType = it
		var templateList: MutableList<Int> = mutableListOf<Int>(
			1,
			CallLogItem.code,
			3,
			2
		)
		var listBack : MutableList<SmsPattern> = mutableListOf()
		for (i in templateList){
			val tempSms: SmsPattern= SmsPattern()
			// 1 - incoming, 2 - outgoing, 3 - missed; any other type gets the answered-call header
			tempSms.text = when(i){
				3 -> {
					context?.getString(
						if ((currentapiVersion >= 22) and (preferedType == PatternUtil.PatternType.whatsAppType)) {
							R.string.missed_template_only_header
						} else {
							R.string.missed_template_only_header_v4
						}) ?: ""
				}
				2 -> {
					context?.getString(
						if ((currentapiVersion >= 22) and (preferedType == PatternUtil.PatternType.whatsAppType)) {
							R.string.out_template_only_header
						} else {
							R.string.out_template_only_header_v4
						}) ?: ""

				}
				1 -> {
					context?.getString(R.string.inc_template_only_header) ?: ""
				}
				else -> {
					context?.getString(R.string.out_answ_template_only_header) ?: ""
				}
			}
			val locale = Locale.getDefault()
			// Only the language is compared, so every "ru" region takes the scrambleText path.
			if (locale.language != "ru") {
				AppLog.logger.info("RepRusEngп"," - - - - НЕ требуется - - - - - ")
			} else {
				AppLog.logger.info("RepRusEngп"," - - - - - - - - - - ")
				AppLog.logger.info("RepRusEngп"," - start gen def text = ${tempSms.text} - ")
				AppLog.logger.info("RepRusEngп"," - - - - - - - - - - ")
				tempSms.text = TextFormatter().scrambleText(tempSms.text)
				AppLog.logger.info("RepRusEngп"," - - - - - - - - - - ")
				AppLog.logger.info("RepRusEngп"," - save gen def text = ${tempSms.text} - ")
				AppLog.logger.info("RepRusEngп"," - - - - - - - - - - ")
			}
			tempSms.type = i
			tempSms.isDefaultPattern = true
			tempSms.category = it
			listBack.add(tempSms)
		}
		return listBack
	}

}
