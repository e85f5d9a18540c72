/*
 * Decides whether a phone number or call-journal entry passes the mobile-number prefix check
 * before an SMS or messenger send, gated by stored preference flags. Every method reads its flag
 * from PrefHelper on each call. It then either returns true outright or delegates to PrefixUtil,
 * so the check runs only when its flag asks for it.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.local.PrefHelper

class JournalFilter {
    fun isIntegrationSmsAllowed(number: String): Boolean {
        // Here a set ignore-prefix key turns the check on; the SMS key reads as true when absent,
        // while the messenger key below uses plain getBoolean.
        return if (PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_INTEGRATION_IGNORE_PREFIX_SMS)) PrefixUtil.getInstanceLazy().isMobile(number) else true
    }

    fun isIntegrationMessengerAllowed(number: String): Boolean {
        return if (PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_INTEGRATION_IGNORE_PREFIX_MESSENGER)) PrefixUtil.getInstanceLazy().isMobile(number) else true
    }

    fun checkPrefixCallMessenger(number: String): Boolean {
        val bCheckPrefixUtils = PrefHelper.getInstance().isCallIgnorePrefixMessenger
        AppLog.info("CheckPrefix", " - checkPrefixCallMessenger bCheckPrefixUtils = $bCheckPrefixUtils - ")
        // The call methods reverse the sense of the integration ones: a set ignore flag skips the
        // check and returns true, while a cleared one requires isMobile.
        return if (!bCheckPrefixUtils) PrefixUtil.getInstanceLazy().isMobile(number) else true
    }

    fun checkPrefixCallMessengerItem(journalItem: JournalCallEntry, context: Context, isMessageSend: Boolean): Boolean {
        val bCheckPrefixUtils = PrefHelper.getInstance().isCallIgnorePrefixMessenger
        AppLog.info("CheckPrefix", " - checkPrefixCallMessenger bCheckPrefixUtils = $bCheckPrefixUtils - ")
        // The item variants pass the whole entry, the context and the send flag to
        // checkMobileAndLog instead of the bare number.
        return if (!bCheckPrefixUtils) PrefixUtil.getInstanceLazy().checkMobileAndLog(journalItem, context, isMessageSend) else true
    }

    fun checkPrefixCallSms(number: String): Boolean {
        val bCheckPrefixUtils = PrefHelper.getInstance().isCallIgnorePrefixSms
        AppLog.info("CheckPrefix", " - checkPrefixCallSms bCheckPrefixUtils = $bCheckPrefixUtils - ")
        // Starts as true so that a set ignore flag lets every number through without calling
        // PrefixUtil.
        var isMobile = true
        if (!bCheckPrefixUtils) {
            isMobile = PrefixUtil.getInstanceLazy().isMobile(number)
            AppLog.info("CheckPrefix", " - checkPrefixCallSms isMobile = $isMobile - ")
        }
        return isMobile
    }

    fun checkPrefixCallSmsItem(journalItem: JournalCallEntry, context: Context, isSmsSend: Boolean): Boolean {
        val bCheckPrefixUtils = PrefHelper.getInstance().isCallIgnorePrefixSms
        AppLog.info("CheckPrefix", " - checkPrefixCallSms bCheckPrefixUtils = $bCheckPrefixUtils - ")
        var isMobile = true
        if (!bCheckPrefixUtils) {
            isMobile = PrefixUtil.getInstanceLazy().checkMobileAndLog(journalItem, context, isSmsSend)
            AppLog.info("CheckPrefix", " - checkPrefixCallSms isMobile = $isMobile - ")
        }
        return isMobile
    }
}
