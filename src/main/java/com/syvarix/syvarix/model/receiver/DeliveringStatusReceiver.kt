package com.syvarix.syvarix.model.receiver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.SmsSender

/**
 * Target of the "delivered" PendingIntent SmsSender gives to SmsManager; a delivered SMS marks its
 * call as delivered in the journal.
 */
class DeliveringStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callId = intent.getStringExtra(SmsSender.calIdKey)
        AppLog.logger.info(SmsSender.LOG_TAG, " - delivered: result = $resultCode - callId = $callId -")
        if (resultCode == Activity.RESULT_OK && !callId.isNullOrEmpty()) {
            EventLogger.instance.logEvent(callId, EventLogger.statusAdded)
        }
    }
}
