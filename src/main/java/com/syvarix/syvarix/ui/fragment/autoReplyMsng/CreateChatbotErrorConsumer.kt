/*
 * Handles a failed chatbot build. It copies the shared text, unchanged, into the rule's outgoing
 * text, resets currentAction to typeNothing and prints the stack trace.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import io.reactivex.functions.Consumer

class CreateChatbotErrorConsumer(
    private val ruleByRef: () -> AutoReplyRule,
    private val machTxt: () -> String?
) : Consumer<Throwable> {
    override fun accept(it: Throwable?) {
        ruleByRef().rule?.outgoingText = machTxt();
        ruleByRef().currentAction = MultiReplyOptions.typeNothing
        it?.printStackTrace();
    }
}
