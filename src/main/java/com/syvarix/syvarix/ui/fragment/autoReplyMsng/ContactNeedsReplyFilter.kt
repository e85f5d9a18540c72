package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Predicate
import org.joda.time.DateTime

object ContactNeedsReplyFilter : Predicate<AutoReplyRule> {
    override fun test(mdAutoReplyContactInfo: AutoReplyRule): Boolean {
        AppLog.logger.info(AutoReplyMsgUtils.tag, " - filter - in mdContactInfo - ")
        // Equal values wait for the pause from the settings (seconds), otherwise 2 seconds
        val timeResive = if (mdAutoReplyContactInfo.incomingText == mdAutoReplyContactInfo.newIncomingText) {
            PrefHelper.instance.timePauseSpam * 1000
        } else 2 * 1000L
        // Passes only when more time than the pause has elapsed since the last reply (createTime,
        // set when a reply is sent). For example, a 30 s setting needs it older than 30 000 ms.
        return DateTime.now().millis - mdAutoReplyContactInfo.createTime > timeResive
    }
}
