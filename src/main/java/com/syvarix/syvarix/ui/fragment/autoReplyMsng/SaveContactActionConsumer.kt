/*
 * Logs the boolean result of a contact save together with the rule's current action. It changes no
 * state, and a null result is only printed.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

class SaveContactActionConsumer(private val rule: AutoReplyRule) : Consumer<Boolean> {
    override fun accept(it: Boolean?) {
        AppLog.logger.info("CHECK_ACTION_EDIT", " - save contact 3 - =  $it - it.iCurrentActionMultiLevel = ${rule.currentAction} - ")
        AppLog.logger.info(AutoReplyMsgUtils.tag, " - Save Contact info = $it- ")
    }
}
