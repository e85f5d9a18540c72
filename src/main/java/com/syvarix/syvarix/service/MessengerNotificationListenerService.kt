package com.syvarix.syvarix.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplySpecUtils

/**
 * The app's notification listener: each posted notification with a reply action goes to the
 * auto-reply chain (AutoReplySpecUtils.notifyPost); isListenerActive tells whether the system has it connected.
 */
class MessengerNotificationListenerService : NotificationListenerService() {
    override fun onListenerConnected() {
        super.onListenerConnected()
        listenerActive = true
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        AutoReplySpecUtils().apply { context = this@MessengerNotificationListenerService }.notifyPost(sbn)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        listenerActive = false
    }

    companion object {
        private var listenerActive = false

        fun isListenerActive(): Boolean = listenerActive
    }
}
