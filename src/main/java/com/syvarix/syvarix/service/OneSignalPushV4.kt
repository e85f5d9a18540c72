package com.syvarix.syvarix.service

import android.content.Context
import com.google.gson.Gson
import com.onesignal.OSNotification
import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.PushDataUtil
import pushdata.PushData

class OneSignalPushV4 : OneSignal.OSRemoteNotificationReceivedHandler {
    /**
     * Called for each incoming OneSignal push; parse and handling failures are caught, so the
     * event is still completed below.
     */
    override fun remoteNotificationReceived(context: Context?, notificationRecEvent: OSNotificationReceivedEvent?) {
        val notification: OSNotification? = notificationRecEvent?.notification
        AppLog.e(tag(), " - notification?.rawPayload = " + notification?.rawPayload + " - ")
        try {
           // If additionalData is null, toString() gives "null", Gson returns null, and the push
           // is skipped.
           val pushData = Gson().fromJson(notification?.additionalData.toString(),PushData::class.java)
            if (pushData != null) {

                PushDataUtil(context!!, pushData, notification!!).processPush()
            }
        } catch (e: Exception) {

                e.printStackTrace()
        }

        notificationRecEvent?.complete(null)

        notificationRecEvent?.complete(notification)

        // Clears the tray entry by its Android notification id.
        OneSignal.removeNotification(notificationRecEvent?.notification?.androidNotificationId!!)

    }



    companion object{
        fun tag():String{
            return "OneSignalPushV4"
        }

    }


}
