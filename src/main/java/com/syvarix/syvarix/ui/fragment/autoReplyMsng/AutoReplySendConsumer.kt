/*
 * Acts on the result of an auto-reply lookup and writes into holders it shares with its creator:
 * the rule, the numbers and the result text. A found reply within the send limit becomes one
 * hidden message per number, added to the rule. A found reply over the limit swaps in a fallback
 * reply and stops. A missing reply only extends the result text.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.PrefixUtil
import io.reactivex.functions.Consumer
import io.realm.RealmList
import java.util.UUID
import kotlin.jvm.internal.Ref

internal class AutoReplySendConsumer(
	private val numbers: Ref.ObjectRef<List<String>>,
	private val resultText: Ref.ObjectRef<String>,
	private val handler: ReplyActionHandler,
	private val rule: Ref.ObjectRef<AutoReplyRule>
) : Consumer<Pair<Int, AutoReplyRule2?>> {

	override fun accept(pair: Pair<Int, AutoReplyRule2?>) {
		val resultAutoReplyRule = pair.first
		// A first value of 1 marks a found reply; any other value takes the else branch.
		if (resultAutoReplyRule == 1) {
			// When the limit check's first value is not 1, nothing is queued: the action becomes
			// typeNothing and the reply is replaced by a fresh one holding two localized texts.
			if (handler.runner.utils.checkSendLimit(pair.second!!, false).first != 1) {
				rule.element.currentAction = MultiReplyOptions.typeNothing

				val auto = AutoReplyRule2()
				auto.outgoingText = handler.runner.context.getString(R.string.reply_reques_for_send_other_reply_in_limited)
				auto.incomingText = handler.runner.context.getString(R.string.reply_reques_for_send_other_reply)
				rule.element.outgoingText = auto.outgoingText
				rule.element.rule = auto
				// With no variants on the replacement, the rule's per-step state is reset; the
				// reply history is cleared only when it is set.
				if (auto.variants.isNullOrEmpty() != false) {
					rule.element.setCurrentLevelId(rule.element.mainLevelId)
					rule.element.setPreviousLevel(null)
					rule.element.setSelectedVariant(null)
					rule.element.setSelectedMainId(null)
					if (rule.element.otherReplyIds != null) {
						rule.element.otherReplyIds = null
					}
					rule.element.answerIds = null
				}
				return
			}
			val copyMsgUtills = MessagesUtil.instance.buildMessageFromAutoReply(pair.second!!)
			for (i in numbers.element.indices) {
				val phoneNumber = numbers.element[i]
				AppLog.logger.info("Test_UslSend_5", " - araNumber.forEachIndexed - number= $phoneNumber - index = $i - ")
				val number = PrefixUtil.instance.normalizeNumber(phoneNumber)
				AppLog.logger.info("TAG_TEST_NUM_CHAT", " - create new message - newNumber = $number - ")
				// The first number reuses the built message, and each later number gets a copy
				// with a new random UUID. For numbers [a, b], two messages with distinct ids are
				// stored.
				val tMsg = if (i == 0) copyMsgUtills else MessagesUtil.instance.copyMessage(copyMsgUtills).also {
					it.setUuid(UUID.randomUUID().toString())
				}
				tMsg.setTag(number)
				tMsg.setHidden(true)

				// The list is created lazily, so an empty number list adds nothing and leaves it
				// untouched.
				if (rule.element.messages == null) {
					rule.element.messages = RealmList()
				}
				rule.element.messages?.add(tMsg)
			}
		} else {
			resultText.element += handler.runner.context.getString(R.string.reply_send_other_reply_reply_not_found_m)
		}
	}
}
