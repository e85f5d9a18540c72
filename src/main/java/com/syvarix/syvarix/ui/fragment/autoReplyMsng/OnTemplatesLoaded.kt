/*
 * Success callback for the load started by ApplyLoadedTemplates. It marks the rule as loaded and,
 * on flag 1, stores the returned list as linkedRules.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

class OnTemplatesLoaded(private val rule: AutoReplyRule)
    : Consumer<kotlin.Pair<Int, List<AutoReplyRule2>?>> {
    override fun accept(pair: kotlin.Pair<Int, List<AutoReplyRule2>?>) {
        // State 1 is set whatever the flag, so a result with flag 0 still ends the in-progress
        // state 2.
        rule.loadState = 1
        AppLog.logger.info("TAG_INFO_TEST", " -- fGetAllAutoReplyWhithIdListOrNumber subs size = "
                + "${pair.second?.size}" + " --")
        // Any other first value keeps the previous linkedRules.
        if (pair.first == 1) {
            rule.linkedRules = pair.second
        }
    }
}
