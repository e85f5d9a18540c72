/*
 * Passes an item only when the stored listening-account preference matches the package of the
 * current message, which is read from the runner's shared holder.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Predicate

internal class AutoReplyAccountFilter(private val runner: AutoReplyRunner) : Predicate<String> {
	override fun test(it: String): Boolean {
		val autoReplyAnswerAccount = PrefHelper.instance.autoReplyWaListen
		// A preference of "all" passes every package; otherwise the two strings must be exactly
		// equal.
		val b = (autoReplyAnswerAccount == runner.msgReplyA.element!!.fromPackName) or (autoReplyAnswerAccount == "all")
		AppLog.logger.info(AutoReplyMsgUtils.tag, " - ФИльтр на ИМЯ ПАКЕТА  = ${runner.msgReplyA.element!!.fromPackName} - настройки выбрано = $autoReplyAnswerAccount - boolean = $b - ")
		return b
	}
}
