/*
 * Error callback for the load started by ApplyLoadedTemplates. It replaces the in-progress state 2
 * with 3 and logs the error message.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

class OnTemplatesLoadError(private val rule: AutoReplyRule)
    : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // State 3 marks a failure. linkedRules is not changed.
        rule.loadState = 3
        AppLog.logger.info("TAG_INFO_TEST", " -- fGetAllAutoReplyWhithIdListOrNumber Error msg = "
                + "${error.message}" + " --")
    }
}
