package com.syvarix.syvarix.service

import android.service.notification.NotificationListenerService

/**
 * The app's notification listener; isListenerActive tells whether the system has it connected.
 */
class MessengerNotificationListenerService : NotificationListenerService() {
    override fun onListenerConnected() {
        super.onListenerConnected()
        listenerActive = true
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
