/*
 * Maps the list from the previous step to an auto-reply lookup for the current message's number.
 * The list itself is never read, so its arrival only triggers the lookup, and the message and its
 * number must be non-null here.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function
import io.reactivex.Observable
import kotlin.Pair

internal class AutoReplyLoader(val runner: AutoReplyRunner) : Function<List<AutoReplyRule>, Observable<Pair<Int, AutoReplyRule?>>> {
	override fun apply(it: List<AutoReplyRule>): Observable<Pair<Int, AutoReplyRule?>> {
		AppLog.logger.info(AutoReplyMsgUtils.tag, " - flatmap - getContactAutoReply - ")
		return AutoReplyContactInfoUtils.instance.getContactAutoReply(runner.msgReplyA.element!!.numberAdress!!)
	}
}
