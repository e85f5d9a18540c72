/*
 * Ignores its String input and returns the Observable from PatternUtil.instance.loadAllPatterns(),
 * so every string value leads to the same stream.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.reactivex.Observable

object  LoadAllPatternsMapper : Function<String, Observable<List<SmsPattern>>>{
	override fun apply(it: String): Observable<List<SmsPattern>> {
		return PatternUtil.instance.loadAllPatterns()
	}
}
