/*
 * Logs a contact-save Boolean twice: under the auto-reply tag, then under CHECK_ACTION_EDIT with
 * the rule's current multi-level action.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

class ContactEditActionLogger(val it2: AutoReplyRule) : Consumer<Boolean> {
    override fun accept(it: Boolean) {
        AppLog.logger.info(AutoReplyMsgUtils.logTag, " - Save Contact info = $it - ")
        // The level is read at each accept, so later changes to it2 show in the log.
        AppLog.logger.info("CHECK_ACTION_EDIT", " - save contact 1 - =  $it - it.iCurrentActionMultiLevel = ${it2.currentActionMultiLevel} - ")
    }
}
