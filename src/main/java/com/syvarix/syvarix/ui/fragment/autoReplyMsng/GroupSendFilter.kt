/*
 * Lets a message through when the send-to-groups preference is on. Otherwise only messages not
 * from a group pass.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Predicate

internal class GroupSendFilter(val runner: AutoReplyRunner) : Predicate<String> {
	override fun test(it: String): Boolean {
		val bSendGroup = PrefHelper.instance.getBoolean(PrefHelper.Key.KEY_AUTOREPLY_SEND_GROUP)
		AppLog.logger.info(AutoReplyMsgUtils.tag, " - ФИльтр Отправлять группам в настройках bSendGroup = $bSendGroup - ")
		// With the preference off, a group message yields false and is filtered out.
		val bIsFromGroupMsg = if (bSendGroup) true else !runner.msgReplyA.element!!.isFromGroup
		AppLog.logger.info(AutoReplyMsgUtils.tag, " - ФИльтр Отправлять группам - это bSendGroup = $bIsFromGroupMsg - ")
		return bIsFromGroupMsg
	}
}
