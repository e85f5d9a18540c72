/*
 * Builds and posts the auto-reply notification. createAlarmNotification first makes sure the SMS
 * channel exists. It then sets the title, text and big-text style, an optional tap that opens the
 * chat, and an add-to-ignore button. Last it adds either a Cancel button or an alarm that
 * dismisses the notification after five minutes. Every button, tap and alarm is a broadcast
 * PendingIntent to an AlarmReceiver action, carrying the notification id in extraCode.
 * showAutoReply and show only forward to createAlarmNotification.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.AlarmReceiver
import com.syvarix.syvarix.utils.AppLog

/**
 * context supplies the system services, resources and PendingIntents used by every method.
 */
class AutoReplyNotifier(private val context: Context) {
    /**
     * Set only when createChannel builds a new channel; otherwise it keeps its earlier value, null
     * at first.
     */
    private var channel: NotificationChannel?=null

    /**
     * Runs on API 26+ only, and does nothing when a channel with channelId already exists. A later
     * change to the priority preference or the description therefore never reaches an existing
     * channel, whose settings Android leaves to the user after creation.
     */
    private fun createChannel(channelId: String, channelName: String, channelDescriptionStr: String?, notifyChannelPriority: Int) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (mNotificationManager.getNotificationChannel(channelId) == null) {
                //создаем канал для версий 8 и выше
                channel = NotificationChannel(channelId, channelName, notifyChannelPriority)

                // Configure the notification channel.
                channel!!.description = channelDescriptionStr
                channel!!.enableLights(true)

                channel!!.lightColor = Color.RED
                channel!!.enableVibration(true)
                // Importance was already passed to the constructor; this sets the same value
                // again.
                channel!!.importance = notifyChannelPriority

                val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


                //предварительно создаем канал
                mNotificationManager.createNotificationChannel(channel!!)
            }
        }
    }

    private fun buildAction(icon: Int, title: CharSequence, intent: PendingIntent): NotificationCompat.Action {
        // From API 21 the given icon is used; older versions get R.drawable.transparent instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NotificationCompat.Action(icon, title, intent)
        } else {
            NotificationCompat.Action(R.drawable.transparent, title, intent)
        }
    }

    /**
     * The request code is id plus the Intent's hashCode. Android matches PendingIntents by request
     * code and Intent action and data, not extras, so FLAG_UPDATE_CURRENT rewrites the extras of a
     * matching one. FLAG_IMMUTABLE stops the receiving side from altering the Intent.
     */
    fun broadcastIntent(id: Int, action: String): PendingIntent {
        val sdk = Intent(action)
        sdk.putExtra(AlarmReceiver.extraCode, id)
        val pendingIntent = PendingIntent.getBroadcast(
                context, id + sdk.hashCode(), sdk, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return pendingIntent
    }

    /**
     * Puts sidContactInfo under extraAddNumberBlackListId and id under extraCode, with request
     * codes built as in broadcastIntent. The fixed "prosto" extra plays no part in matching.
     */
    private fun addToIgnoreIntent(id: Int, action: String, sidContactInfo: String): PendingIntent {
        val sdk = Intent(action)
        sdk.putExtra(AlarmReceiver.extraAddNumberBlackListId, sidContactInfo)
        sdk.putExtra(AlarmReceiver.extraCode, id)
        sdk.putExtra("prosto", "prosto")
        val pendingIntent = PendingIntent.getBroadcast(
                context, id + sdk.hashCode(), sdk, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return pendingIntent
    }

    /**
     * Same shape, with the value under extraWorkmanCancelSfId; createAlarmNotification passes
     * idWorkMan here, not a contact id.
     */
    private fun cancelSendIntent(id: Int, action: String, sidContactInfo: String): PendingIntent {
        val sdk = Intent(action)
        sdk.putExtra(AlarmReceiver.extraWorkmanCancelSfId, sidContactInfo)
        sdk.putExtra(AlarmReceiver.extraCode, id)
        sdk.putExtra("prosto", "prosto")
        val pendingIntent = PendingIntent.getBroadcast(
                context, id + sdk.hashCode(), sdk, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return pendingIntent
    }

    /**
     * isScreenOn chooses between a Cancel action (screen on) and a five-minute auto-dismiss
     * (screen off). When isChatAutoreply is true, tapping the notification does nothing.
     */
    // the names the callers use for createAlarmNotification
    fun showAutoReply(id: Int, isScreenOn: Boolean, idWorkMan: String, title: String, msgBody: String, snumber: String, sidContactInfo: String, packName: String, isChatAutoreply: Boolean) =
        createAlarmNotification(id, isScreenOn, idWorkMan, title, msgBody, snumber, sidContactInfo, packName, isChatAutoreply)

    /**
     * Another forwarding name for createAlarmNotification.
     */
    fun show(id: Int, isScreenOn: Boolean, idWorkMan: String, title: String, msgBody: String, snumber: String, sidContactInfo: String, packName: String, isChatAutoreply: Boolean) =
        createAlarmNotification(id, isScreenOn, idWorkMan, title, msgBody, snumber, sidContactInfo, packName, isChatAutoreply)

    /**
     * id is used four ways: as the notification id for notify, as the open-chat intent's request
     * code, as the base of the other request codes, and as extraCode in every broadcast.
     */
    fun createAlarmNotification(id: Int, isScreenOn: Boolean, idWorkMan: String, title: String, msgBody: String, snumber: String, sidContactInfo: String, packName: String, isChatAutoreply: Boolean) {
        AppLog.logger.e("AutoReplyNotifiUtil","---- createAlarmNotification ----")
        // decodeResource returns null when the resource can't be decoded as a bitmap, so the large
        // icon is set only when this is non-null.
        val bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)

        //channel
        val notifyChannelId: String = context.getString(R.string.prefs_notifyChannel_id_sms)
        val notifyChannelName: String = context.getString(R.string.prefs_notifyChannel_name_sms)
        val notifyChannelDescriptionStr: String = context.getString(R.string.prefs_notifyChannel_name_sms_description)

        // Used as channel importance, and it takes effect only when the channel is first created.
        val notifyChannelPriority: Int = PrefHelper.instance.notifPrioritySms

        createChannel(notifyChannelId, notifyChannelName, notifyChannelDescriptionStr, notifyChannelPriority)

        val builder = NotificationCompat.Builder(context, notifyChannelId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(title)
        builder.setContentText(msgBody)
        // The timestamp is fixed at 0 rather than the posting time.
        builder.setWhen(0);

        val style = NotificationCompat.BigTextStyle()
        style.bigText(msgBody)
        builder.setStyle(style)
        builder.setChannelId(notifyChannelId)

        if(!isChatAutoreply) {
            //onclick start ACTION_OPEN new chat
            val intentOpenChat: Intent = Intent(AlarmReceiver.actionOpenChatAutoreply)
            intentOpenChat.putExtra(AlarmReceiver.extraMessenger, packName)
            intentOpenChat.putExtra(AlarmReceiver.extraNumber, snumber)
            // FLAG_CANCEL_CURRENT with request code id cancels the earlier open-chat PendingIntent
            // for this id, so only the newest notification's tap stays live.
            val pendingIntentOpenChat = PendingIntent.getBroadcast(context, id, intentOpenChat, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            builder.setContentIntent(pendingIntentOpenChat)
        }
        if(bitmap != null)builder.setLargeIcon(bitmap)


        //Let's add some action button
        val pendingIntentIgnore: PendingIntent = addToIgnoreIntent(id, AlarmReceiver.actionAddNumberBlackListAutoreply, sidContactInfo)

        // Both branches add the same ignore button. Before API 23 it goes through buildAction,
        // which swaps the icon below API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val actionTitle = context.getString(R.string.notify_autoreply_act_title_addignore)
            val action_remove = NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel, actionTitle,
                pendingIntentIgnore
            ).build()

            builder.addAction(action_remove)
        }
        else{
            val actionTitle = context.getString(R.string.notify_autoreply_act_title_addignore)
            builder.addAction(buildAction(android.R.drawable.ic_menu_close_clear_cancel, actionTitle, pendingIntentIgnore))
        }


        // Screen on: the KEY_FOR_SCREEN extra is set, and a Cancel button broadcasts
        // actionCancelSendFileAutoreply with idWorkMan. Screen off: there is no Cancel button,
        // only the delayed dismiss alarm.
        if(isScreenOn) {
            //для дальнейшего открытия переписки SCREEN_ON для push если isScreenOn == true
            builder.extras.putString("KEY_FOR_SCREEN", "SCREEN_ON")

            //Let's add some action button
            val pendingIntentCancelWorkmanAutoReply: PendingIntent = cancelSendIntent(id, AlarmReceiver.actionCancelSendFileAutoreply, idWorkMan)

            // Same API split as the ignore button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val actionTitle = context.getString(R.string.cancel)
                val action_remove = NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel, actionTitle,
                    pendingIntentCancelWorkmanAutoReply
                ).build()

                builder.addAction(action_remove)
            }
            else{
                val actionTitle = context.getString(R.string.cancel)
                builder.addAction(buildAction(android.R.drawable.ic_menu_close_clear_cancel, actionTitle, pendingIntentCancelWorkmanAutoReply))
            }
        }
        else {
            //если экран выключен - отложенная отмена уведомления через 5 минут
            val sdk = Intent(AlarmReceiver.actionCancelNotify)
            sdk.putExtra(AlarmReceiver.extraCode, id)
            // Request code is id plus hashCode, as in broadcastIntent; the receiver gets the
            // notification id in extraCode.
            val pendingintentDissmiss = PendingIntent.getBroadcast(
                context, id + sdk.hashCode(), sdk, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // ELAPSED_REALTIME counts from boot and does not wake the device; 5 * 60 * 1000 =
            // 300000 ms. From API 23 setExactAndAllowWhileIdle may fire in Doze. From API 19
            // setExact is needed because set became inexact, while on older versions set is
            // already exact.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 5 * 60 * 1000,
                    pendingintentDissmiss
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 5 * 60 * 1000,
                    pendingintentDissmiss
                )
            } else {
                alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 5 * 60 * 1000,
                    pendingintentDissmiss
                )
            }
        }


        val notification = builder.build()

        // Below API 26 there are no channels, so PRIORITY_MAX on the notification sets how
        // prominently it shows; from 26 the channel importance decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }

        //onclick
        //for cancel notify after open activity
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL


        // Sound and vibration defaults apply only below API 26; on newer versions the channel,
        // which has vibration enabled, controls them.
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE


        //for >= API23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Posting with an id already showing replaces that notification rather than adding
            // another.
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(id, notification)

            //for < API23
        } else {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(id, notification)
        }
    }
}
