package com.syvarix.syvarix.model.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.SmsSender

/**
 * Target of the "sent" PendingIntent SmsSender gives to SmsManager; logs the send result of the
 * message whose uuid and call id the intent carries.
 */
class SendingStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppLog.logger.info(SmsSender.LOG_TAG, " - sent: result = $resultCode - uuid = ${intent.getStringExtra(SmsSender.uuidKey)}" +
                " - callId = ${intent.getStringExtra(SmsSender.calIdKey)} -")
    }
}
