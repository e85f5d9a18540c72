/*
 * Turns the chatbot build result into a user message and stores it through txt. It then reads the
 * message back through machTxt into the rule's outgoing text and resets currentAction to
 * typeNothing.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import io.reactivex.functions.Consumer

class CreateChatbotSuccessConsumer(
    private val handler: AutoReplyStateHandler,
    private val ruleByRef: () -> AutoReplyRule,
    private val machTxt: () -> String?,
    private val txt: (newTxt: String?) -> Unit
) : Consumer<AutoReplyState> {
    override fun accept(p0: AutoReplyState?) {
        // A null state gives a null index, so it takes the else branch, as does any index other
        // than 0 or 1.
        when (p0?.selectedIndex) {
            0 -> txt(handler.runner.context?.getString(R.string.reply_create_error))
            1 -> {
                // Missing template parts fall back to empty titles. The outgoing text is read
                // here, before it is overwritten at the end, so the message quotes the earlier
                // text.
                val titleFirst = ruleByRef().template?.replyCode?.toString() ?: ""
                val titleSecond = ruleByRef().template?.suffix ?: ""
                val sendText: String? =
                    ruleByRef().rule?.outgoingText
                txt(
                    handler.runner.context!!.getString(
                        R.string.reply_chatbot_card_create_completed,
                        titleSecond,
                        titleFirst,
                        sendText
                    )
                )
            }
            else -> txt(handler.runner.context?.getString(R.string.reply_create_chatbot_vizitka_error))
        }
        ruleByRef().rule?.outgoingText = machTxt();
        ruleByRef().currentAction = MultiReplyOptions.typeNothing
    }
}
