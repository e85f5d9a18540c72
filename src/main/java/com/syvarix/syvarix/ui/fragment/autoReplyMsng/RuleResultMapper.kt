/*
 * Last step of the ContactTemplateFlatMap chain. It copies priority, outgoing text and the rule
 * itself from a loaded AutoReplyRule2 onto the contact, and always returns that same contact
 * object.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function
import kotlin.Pair

class RuleResultMapper(
    private val mdAutoRepContact: AutoReplyRule
) : Function<Pair<Int, AutoReplyRule2?>, AutoReplyRule> {
    override fun apply(it: Pair<Int, AutoReplyRule2?>): AutoReplyRule {
        // A null second comes from the flag-0 or no-id branches of LoadTemplatesFlatMap. It leaves
        // the contact exactly as those branches set it.
        if (it.second != null) {
            AppLog.logger.info("TestChatBot2", " - map  - it != null - ")
            // The loaded rule's values replace whatever priority, text and rule the contact held
            // before.
            mdAutoRepContact.priority = it.second?.priority ?: 0
            // currentAction follows multiLevelAction, the same as in the reset branch.
            mdAutoRepContact.currentAction = mdAutoRepContact.multiLevelAction
            mdAutoRepContact.outgoingText = it.second?.outgoingText
            mdAutoRepContact.rule = it.second
        } else {
            AppLog.logger.info("TestChatBot2", " - map  - it == null - ")
        }
        AppLog.logger.info("TestChatBot2", " - map end future - ")
        return mdAutoRepContact
    }
}
