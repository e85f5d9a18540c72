/*
 * Appends t[1] onto t[0] in place and returns t[0]; any lists after index 1 are ignored.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function

object MergeListsMapper  : Function< List<MutableList<SmsPattern>>, List<SmsPattern>> {
	override fun apply(t: List<MutableList<SmsPattern>>): List<SmsPattern> {
		t[0].addAll(t[1])
		return t[0]
	}

}
