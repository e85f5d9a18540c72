/*
 * Produces a new ArrayList with one entry per pattern, in input order; an empty list gives an
 * empty result, and repeated values are kept.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function

object ToNamesMapper: Function<List<SmsPattern>, ArrayList<String>> {
	//Collects the sidPatternIntegra value of each pattern
	override fun apply(patterns: List<SmsPattern>): ArrayList<String> {
		val templateNames: ArrayList<String> = ArrayList()
		for (pattern in patterns) {
			templateNames.add(pattern.sidPatternIntegra)
		}
		return templateNames
	}
}
