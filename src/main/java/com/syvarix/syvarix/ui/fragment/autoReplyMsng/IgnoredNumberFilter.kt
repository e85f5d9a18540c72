/*
 * Passes only when no rule in the given list has a number equal to the current message's number.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Predicate

internal class IgnoredNumberFilter(val runner: AutoReplyRunner) : Predicate<List<AutoReplyRule>> {
	override fun test(it: List<AutoReplyRule>): Boolean {
		AppLog.logger.info("CHECK_NUM", " - it.size(contactInfoList) = ${it.size} - ")
		val afterFilter = mutableListOf<AutoReplyRule>()
		for (mdContactIfo in it) {
			// Numbers are compared as exact strings, and only the number is checked. With three
			// rules and one matching number, afterFilter has size 1, so the test returns false and
			// the message stops.
			val bNum = mdContactIfo.number == runner.msgReplyA.element!!.numberAdress
			AppLog.logger.info("CHECK_NUM", " - mdContactIfo.number = ${mdContactIfo.number} - bIsIgnore = ${mdContactIfo.isIgnore} - numberContact = ${runner.msgReplyA.element}.numberAdress - bNum = $bNum")
			if (bNum) {
				afterFilter.add(mdContactIfo)
			}
		}
		val b = afterFilter.isEmpty()
		AppLog.logger.info(AutoReplyMsgUtils.tag, " - ФИльтр на наличе номера в игнорe, afterFilter = ${afterFilter.size} - ")
		return b
	}
}
