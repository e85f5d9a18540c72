/*
 * Replaces the incoming string with the list of contact rules from getAllContactIsIgnored. The
 * string is unused, and the emitted list type matches the input of IgnoredNumberFilter and
 * AutoReplyLoader.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function
import io.reactivex.Observable

internal object ContactInfoLoader : Function<String, Observable<List<AutoReplyRule>>> {
	override fun apply(it: String): Observable<List<AutoReplyRule>> {
		AppLog.logger.info(AutoReplyMsgUtils.tag, " - flatmap - getAllContactIsIgnored - ")
		return AutoReplyContactInfoUtils.instance.getAllContactIsIgnored()
	}
}
