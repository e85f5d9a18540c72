package com.syvarix.syvarix.model.local

import android.content.Context
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.utils.SendReport
import com.syvarix.syvarix.utils.SmsSender

/**
 * Holds the messenger message being sent now (its id and flags are read by the send workers) and
 * the CRM send reports by key. Written from its callers; SyvaRixApp calls init at start.
 */
class TestSendMessageMessenger {

    private var context: Context? = null

    var message: SmsMessage2? = null
        private set

    private val integraMessages = HashMap<String, SendReport>()

    fun setMessageForSpec(spec: SmsMessage2) {
        message = spec
    }

    fun getIntegraByKey(key: String): SendReport? = integraMessages[key]

    fun putIntegraMessage(key: String, report: SendReport) {
        integraMessages[key] = report
    }

    fun removeIntegraMessage(key: String) {
        integraMessages.remove(key)
    }

    /** The screen is locked, so the messenger cannot send: the text goes out as an SMS instead. */
    fun displayIsBlockedSendSms(msg: SmsMessage2, sText: String) {
        val ctx = context ?: return
        msg.category = sText
        SmsSender(ctx).sendSmsOld(msg).subscribe({}, { it.printStackTrace() })
    }

    companion object {
        const val codePending = 0
        const val codeDisconnected = 1
        const val codeBanned = 2
        const val codeNotInstalled = 3
        const val codePrefixBlocked = 4
        const val codeNotVisibleSms = 5

        @JvmField
        val instance = TestSendMessageMessenger()

        fun getInstance(): TestSendMessageMessenger = instance

        fun init(context: Context) {
            instance.context = context.applicationContext
        }
    }
}
