package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function

object  LoadAllPatternsMapper : Function<String, io.reactivex.j_2<List<SmsPattern>>>{
	/**
	 * The incoming string is ignored, and every call reloads all patterns.
	 */
	override fun apply(it: String): io.reactivex.j_2<List<SmsPattern>> {
		return PatternUtil.instance.loadAllPatterns()
	}
}
