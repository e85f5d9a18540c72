/*
 * Writes the same two log lines as ContactEditActionLogger in reverse order, and its "save contact
 * 2" marker sets its output apart from the first logger's.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

class ContactEditActionLoggerTwo(val it2: AutoReplyRule) : Consumer<Boolean> {
    override fun accept(it: Boolean) {
        AppLog.logger.info("CHECK_ACTION_EDIT", " - save contact 2 - =  $it - it.iCurrentActionMultiLevel = ${it2.currentActionMultiLevel} - ")
        AppLog.logger.info(AutoReplyMsgUtils.logTag, " - Save Contact info = $it- ")
    }
}
