/*
 * Signals the push-call request code on PushCallBus, then shows the notification for the stored
 * PhoneRecord using the application context.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.Context
import com.syvarix.syvarix.model.PhoneRecord
import com.syvarix.syvarix.model.bus.PushCallBus
import com.syvarix.syvarix.utils.NotificationUtil

class PushCallNotifier(private val callPush: PhoneRecord) : (Context) -> Unit {
    override fun invoke(context: Context) {
        PushCallBus.instance.emit(NotificationUtil.pushCallReqCode)

        // Only the application context is handed to NotificationUtil, not the one passed in.
        val vContext: Context = context.applicationContext
        NotificationUtil(vContext).showPushCallNotification(callPush)

    }
}
