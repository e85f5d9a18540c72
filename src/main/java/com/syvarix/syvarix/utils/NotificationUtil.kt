/*
 * Builds and posts the app's notifications, and schedules the alarms that act on them when the
 * user does nothing. Most show and create methods follow the same path: ensure the channel exists
 * through createNotificationChannel, fill a NotificationCompat.Builder, attach PendingIntents from
 * the build helpers or MessageIntentFactory, then post under a fixed or derived id, so a later
 * call with the same id replaces the earlier notice. Many of those PendingIntents broadcast
 * actions that the AlarmReceiver registered from init listens for. Several methods also hand one
 * of them to the shared alarmManager to fire after PrefHelper.instance.smsAfterCallDelay. The
 * message and messenger paths branch on PrefHelper send modes to choose titles, buttons and which
 * intent the alarm fires.
 */
package com.syvarix.syvarix.utils

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.PhoneRecord
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.AlarmReceiver
import com.syvarix.syvarix.model.receiver.CallReceiver
import com.syvarix.syvarix.service.SendMessengerUtils
import com.syvarix.syvarix.service.WorkManagerKey
import com.syvarix.syvarix.ui.activity.select_pattern.SelectPatternActivity
import com.syvarix.syvarix.ui.activity.start.StartActivity
import com.syvarix.syvarix.ui.activity.web.WebActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Random
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import org.joda.time.DateTime

/**
 * Holds only the Context and a few receiver and manager fields. Building an instance has side
 * effects: init looks up the AlarmManager and may register an AlarmReceiver, so each construction
 * repeats that check.
 */
class NotificationUtil(val context: Context) {

    /**
     * Set only when registerAlarmReceiver actually registers a new receiver. It stays null when
     * the checks report one already active. Nothing in this class unregisters it.
     */
    private var alarmReceiver: AlarmReceiver? = null
    /**
     * Set only by registerCallReceiver when it registers a new CallReceiver. It stays null when
     * the receiver already looked active.
     */
    private var callReceiver: CallReceiver? = null
    /**
     * Holds the most recently built channel. It is read only inside createNotificationChannel,
     * right after being assigned there.
     */
    private var channel: NotificationChannel? = null
    /**
     * Filled in init before registerAlarmReceiver runs. Every scheduling call goes through ?. so,
     * if this were null, the alarm would be skipped silently and not thrown.
     */
    private var alarmManager: AlarmManager? = null

    /**
     * The AlarmManager must be fetched before any method schedules an alarm. registerAlarmReceiver
     * runs on every construction, so each new NotificationUtil repeats the PendingIntent and
     * isInitialized checks and registers a fresh AlarmReceiver whenever all three come back false.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.applicationContext.getSystemServiceName(AlarmReceiver::class.java)
        }
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        registerAlarmReceiver()
    }

    /**
     * Sends the message at once instead of showing a notice; createMessageNotification calls it
     * for send mode 6. An empty category only shows the no_patterns long toast and sends nothing.
     * A null category is not equal to "", so it goes on to SmsSender.
     */
    private fun sendSmsImmediately(message: SmsMessage2) {

        if (message.category.equals("")) {
            context.longToast(context.resources.getString(R.string.no_patterns))
        } else {
            AppLog.logger.info("testamo2", " Msg id = " + message.uuid + " Msg send = " + message.category + "MsgUID" + message.uuid)

            // No schedulers are chosen here, so the thread that runs the callbacks depends on
            // SmsSender; the toast is therefore posted through runOnUiThread. On success the
            // current config is applied again. On any error the stack trace is printed and
            // showSmsErrorNotification posts its fixed-id error notice.
            SmsSender(context).sendSms(message).subscribe({ result ->
                AppLog.logger.info("SMS util from Journal", "Sms for " + result.number + " sent")
                ConfigUtil.instance.applyConfig(ConfigUtil.instance.config)
                context.runOnUiThread { toast(getString(R.string.fragment_messages_history_send_ok)) }
            }, {
                it.printStackTrace()
                showSmsErrorNotification()
            })

            // Runs right after subscribing, not after the result arrives, so this log line appears
            // whether or not the send later succeeds.
            AppLog.logger.info(TAG, "Смс отправлена моментом на - " + message.tag)
        }
    }

    /**
     * Returns true when an AlarmReceiver already looks active, and then registers nothing. Returns
     * false after registering a new one. It counts as active if a service or broadcast
     * PendingIntent for AlarmReceiver with request code 40004004 exists, or if the static
     * AlarmReceiver.isInitialized flag is set.
     */
    fun registerAlarmReceiver(): Boolean {  //проверка есть ли PendingIntent  для AlarmReceiver
        val packageManager = context.getPackageManager() as PackageManager
        val componentName = ComponentName(context.applicationContext,AlarmReceiver::class.java)
        packageManager.getComponentEnabledSetting(componentName)

        // Both lookups use FLAG_NO_CREATE, so they never create a PendingIntent. They only report
        // ones made elsewhere with the same explicit component and the same request code.
        val bRunSer = isAlarmServicePending(AlarmReceiver::class.java, 40004004)
        val bRunBro = isAlarmBroadcastPending(AlarmReceiver::class.java, 40004004)
        val bIbitBroad = AlarmReceiver.isInitialized



        // The non-short-circuit `and` combines three values that are already computed.
        // Registration happens only when all three are false, for example no pending service, no
        // pending broadcast and isInitialized false.
        if (!bRunSer and !bIbitBroad and !bRunBro) {

            alarmReceiver = AlarmReceiver()
            // A dynamically registered receiver gets only actions listed in its filter. This list
            // covers the actions put on the PendingIntents built in this class: send, cancel,
            // swipe, block, call check, workman confirm and cancel, screen-on, update and others.
            // An action added elsewhere but missing here would not reach this registration.
            val countSmsFilter = IntentFilter().apply {

                addAction(AlarmReceiver.actionSendAccept)
                addAction(AlarmReceiver.actionSendNow)
                addAction(AlarmReceiver.actionCancel)
                addAction(AlarmReceiver.actionSwipe)
                addAction(AlarmReceiver.actionBlock)
                addAction(AlarmReceiver.actionCallPush)
                addAction(AlarmReceiver.actionCheckCall)
                addAction(AlarmReceiver.extraCallId)
                addAction(AlarmReceiver.INTENT_CODE)
                addAction(AlarmReceiver.extraName)
                addAction(AlarmReceiver.extraNameFileWhatsapp)
                addAction(AlarmReceiver.extraPhone)
                addAction(AlarmReceiver.extraPending)
                addAction(AlarmReceiver.extraMessenger)
                addAction(AlarmReceiver.extraSecondaryNumber)
                addAction(AlarmReceiver.extraPush)
                addAction(AlarmReceiver.actionSendMessenger)
                addAction(AlarmReceiver.actionStopDaystats)
                addAction(AlarmReceiver.actionStopMessenger)
                addAction(AlarmReceiver.actionStopPrompts)
                addAction(AlarmReceiver.actionStopWebsite)
                addAction(AlarmReceiver.actionTestBroadcast)
                addAction(AlarmReceiver.actionNeedAddWhitelist)
                addAction(AlarmReceiver.actionOpenNotifyListenerSettings)
                addAction(AlarmReceiver.actionScreenOn)
                addAction(AlarmReceiver.actionSendMessengerWb)
                addAction(AlarmReceiver.actionSendMessengerContent)
                addAction(AlarmReceiver.actionRestartApp)
                addAction(AlarmReceiver.actionCancelWorkmanPlannedSend)
                addAction(AlarmReceiver.actionConfirmWorkmanPlannedSend)
                addAction(AlarmReceiver.actionConfirmSelectorWorkmanPlannedSend)
                addAction(AlarmReceiver.actionConfirmSelectPatternWorkman)
                addAction(AlarmReceiver.actionConfirmSelectPatternWorkmanForAll)
                addAction(AlarmReceiver.actionCancelWorkmanSendErrorSms)
                addAction(AlarmReceiver.actionCancelSendFileAutoreply)
                addAction(AlarmReceiver.actionOpenChatAutoreply)
                addAction(AlarmReceiver.actionNeedSmsPermission)
                addAction(AlarmReceiver.actionOpenFq)
                addAction(AlarmReceiver.actionSmsReceived)
                addAction(AlarmReceiver.actionSetRead)
                addAction(AlarmReceiver.actionUpdateApplication)
                addAction(AlarmReceiver.actionOpenLinkUnblockDisplay)

            }
            // Registered on the application context, so the registration does not depend on the
            // lifetime of whatever Context created this NotificationUtil.
            context.applicationContext.registerReceiver(alarmReceiver, countSmsFilter)

            // These lookups are repeated only to feed the log line below. Their results do not
            // change the return value, which is false on this path.
            val bRestartServisce = isAlarmServicePending(AlarmReceiver::class.java, 40004004)
            val bRestartBroad= isAlarmBroadcastPending(AlarmReceiver::class.java, 40004004)

            val bIbitBroad3 = AlarmReceiver.isInitialized
            AppLog.logger.info(TAG, "-- 3 init after Registr СтаТуС КасТа в конце чека -- bIbitBroad = $bIbitBroad3  ---  bRunBro = $bRestartServisce  --- bRunBro2 = $bRestartBroad -- compName stat = ${ packageManager.getComponentEnabledSetting(componentName) }")

        } else {

           return true

        }

        return false
    }

    /**
     * Follows the same pattern as registerAlarmReceiver for CallReceiver, with the test inverted.
     * It returns true as soon as isInitialized or either PendingIntent lookup (request code
     * 40004004) is true. Otherwise it registers a new CallReceiver for PHONE_STATE_ACTION and
     * TEST_INIT_ACTION and returns false. init does not call it, so callers must.
     */
    fun registerCallReceiver(): Boolean {

        val packageManger = context.getPackageManager() as PackageManager
        val componentNamePhone = ComponentName(context.applicationContext, CallReceiver::class.java)
        packageManger.getComponentEnabledSetting(componentNamePhone)
        packageManger.getComponentEnabledSetting(componentNamePhone)

        val bCallServicePending = isCallServicePending(CallReceiver::class.java, 40004004)
        val bCallBroadcastPending = isCallBroadcastPending(CallReceiver::class.java, 40004004)

        val isInitCall = CallReceiver.isInitialized



        // `or` here is Kotlin's non-short-circuit boolean or. Any single true value means no
        // second registration is made.
        if (isInitCall or bCallServicePending or bCallBroadcastPending) {

            AppLog.logger.info(TAG, "-----!CallReceiver запущен")
            return true

        } else {

            callReceiver = CallReceiver()
            val callPush = IntentFilter().apply {
                addAction(CallReceiver.PHONE_STATE_ACTION)
                addAction(CallReceiver.TEST_INIT_ACTION)
            }
            AppLog.logger.info(TAG, "-----!Запуск CallReceiver ")
            // Like the alarm receiver, it is registered on the application context and kept in the
            // callReceiver field.
            context.applicationContext.registerReceiver(callReceiver, callPush)

            return false

        }

    }


    // Создание канала уведомлений, если его ещё нет
    fun createNotificationChannel(NOTIFICATION_CHANNEL_ID_1: String, sNotifyName: String, sNotifyDescript: String, importance:Int ) {

        // Channels exist only from Android O. Below that the method does nothing and the
        // importance argument is unused; the callers that care set Notification.priority on the
        // built notification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A channel is created only when no channel with this id exists yet. After that its
            // name, description, lights, vibration and importance stay as first created. Example:
            // the first call with importance 4 creates the channel; a later call with 2 finds it
            // and changes nothing, so a changed PrefHelper priority has no effect here.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_1) == null) {

                AppLog.logger.info(TAG, "---- СОздание канала = $sNotifyName -- ПРИОРИТЕТ =  $importance-- --")
                // The channel gets a red light and vibration. Importance is assigned again after
                // construction with the same value that was passed to the constructor.
                channel = NotificationChannel(NOTIFICATION_CHANNEL_ID_1, sNotifyName, importance)
                channel?.description = sNotifyDescript
                channel?.enableLights(true)
                channel?.lightColor = Color.RED
                channel?.enableVibration(true)
                channel?.importance = importance

                val notificationManager =context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // channel was assigned just above on this same call, so the `!!` holds on this
                // path.
                notificationManager.createNotificationChannel(channel!!)
            }
        }
    }

    /**
     * Posts a warning on the sms channel under the fixed id 505512, so repeated failures replace
     * one notice instead of stacking. It has no content intent and no action buttons.
     */
    fun showSmsErrorNotification() {

        val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)
        val importance = PrefHelper.instance.notifPrioritySms

        createNotificationChannel(pcId, pcName, pcDescril, importance)

        // From API 22 the text depends on SimUtils.hasSelectedSim(). No selected SIM gives
        // error_sms_sending_need_select_sim, and a selected SIM gives error_sms_sending. Older
        // devices always get error_sms_sending.
        val errorMess =    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            if (!SimUtils.hasSelectedSim()) {
                context.getString(R.string.error_sms_sending_need_select_sim)
            } else {
                context.getString(R.string.error_sms_sending)
            }
        else context.getString(R.string.error_sms_sending)


        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(context.getString(R.string.attention))
        builder.setContentText(errorMess)
        // Every builder in this class uses setWhen(0) instead of the current time.
        builder.setWhen(0)
        // Repeats the channel id already given to the Builder constructor; the two must stay
        // equal.
        builder.setChannelId(pcId)

        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        val style = NotificationCompat.BigTextStyle()
        style.bigText(errorMess)
        builder.setStyle(style)

        val notification = builder.build()

        // Before O the notification's own priority field decides its ranking and whether it peeks.
        // From O the channel importance set in createNotificationChannel governs, so the field is
        // written only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }
        // Auto-cancel, default sound and default vibration are OR-ed into the built notification,
        // keeping any bits the builder already set. From O, sound and vibration come from the
        // channel settings.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE


        // Both branches post the same notification under the same id: the platform
        // NotificationManager from M, NotificationManagerCompat below it. Later methods repeat
        // this split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(505512, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(505512, notification)
        }

    }

    /**
     * Shows an incoming-SMS notice for snumber with the text. It has a button that opens
     * StartActivity on TARGET_OPEN_CHAT_MSGS, and a second button that broadcasts
     * actionOpenChatAutoreply with the same text and number. The id is always 505556, so a newer
     * message replaces the previous notice.
     */
    fun showCallNotificationFromSms(snumber: String, stext: String) {

        val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)
        val importance = PrefHelper.instance.notifPrioritySms
        // Serves only as the base of the broadcast's request code. buildSmsBroadcast adds the
        // Intent's identity hash to it, so the number's hash alone does not pick the
        // PendingIntent.
        val requestCode = snumber.hashCode()
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val pIntBroad_open_fq = buildSmsBroadcast(stext, snumber, requestCode, AlarmReceiver.actionOpenChatAutoreply)

        // The content intent and the first button open the same activity with the same extras,
        // through separate PendingIntents with the fixed codes 45326 and 45325. Because of
        // FLAG_UPDATE_CURRENT, each call overwrites the extras of those two PendingIntents with
        // the newest number and text.
        val chatMessagesIntent = Intent(context,StartActivity::class.java)
        chatMessagesIntent.putExtra(targetExtra, TARGET_OPEN_CHAT_MSGS)
        chatMessagesIntent.putExtra(AlarmReceiver.extraText, stext)
        chatMessagesIntent.putExtra(AlarmReceiver.extraNumber, snumber)
        val pIntActivity_open = PendingIntent.getActivity(context,45326, chatMessagesIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val sText = "Сообщение:  $stext"

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(context.getString(R.string.ntf_title_sms_recived) + snumber)
        builder.setContentText(sText)
        builder.setContentIntent(pIntActivity_open)
        builder.setWhen(0)
        builder.setChannelId(pcId)

        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        val style = NotificationCompat.BigTextStyle()
        style.bigText(sText)
        builder.setStyle(style)

        val chatIntent = Intent(context,StartActivity::class.java)
        chatIntent.putExtra(targetExtra, TARGET_OPEN_CHAT_MSGS)
        chatIntent.putExtra(AlarmReceiver.extraText, stext)
        chatIntent.putExtra(AlarmReceiver.extraNumber, snumber)
        val pIntActivity_chat = PendingIntent.getActivity(context,45325, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Both branches add the same action. Below M the action goes through buildAction, which
        // also swaps in a transparent icon under API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(NotificationCompat.Action.Builder(R.drawable.ic_send_black,
                    context.getString(R.string.ntf_btn_sms_readed_open_message), pIntActivity_chat).build())
        } else {
            builder.addAction(buildAction(R.drawable.ic_send_black,context.getString(R.string.ntf_btn_sms_readed_open_message), pIntActivity_chat))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(NotificationCompat.Action.Builder(R.drawable.ic_send_black,
                    context.getString(R.string.ntf_btn_sms_readed_sms_received), pIntBroad_open_fq).build())
        } else {
            builder.addAction(buildAction(R.drawable.ic_send_black,context.getString(R.string.ntf_btn_sms_readed_sms_received), pIntBroad_open_fq))
        }

        val notification = builder.build()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(505556, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(505556, notification)
        }

    }

    /**
     * Creates an implicit broadcast PendingIntent for action, with INTENT_CODE set to requestCode
     * and the constant "prosto" extra. The system request code is requestCode +
     * iBroadcast.hashCode(). Intent inherits Object.hashCode, so the sum changes with every new
     * Intent object, and two calls with equal arguments get separate PendingIntents instead of
     * updating one. The sum may wrap past Int.MAX_VALUE, which still yields a valid Int request
     * code.
     */
    private fun buildBroadcast(requestCode: Int,action:String): PendingIntent {

        val iBroadcast = Intent(action)
        iBroadcast.putExtra(AlarmReceiver.INTENT_CODE, requestCode)
        iBroadcast.putExtra("prosto", "prosto")

        return PendingIntent.getBroadcast(context, requestCode + iBroadcast.hashCode(), iBroadcast,   PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Shows the snack_bar_text_permission_need_battery_ignor text under id 505602. Tapping the
     * body and pressing the button both broadcast actionNeedAddWhitelist carrying the "needWhite"
     * extra.
     */
    fun showBatteryIgnoreNotification() {

        // The two PendingIntents have the same action and extras and differ only in their base
        // request codes, 100404 for the body and 100402 for the button. The identity-hash offset
        // added in buildWhiteBroadcast makes them distinct regardless.
        val pIntBroad_BATTERY_REQUEST_CODE = buildWhiteBroadcast(100404, AlarmReceiver.actionNeedAddWhitelist)
        val pIntBroad_BATTERY_REQUEST_CODE_OK = buildWhiteBroadcast(100402, AlarmReceiver.actionNeedAddWhitelist)


        val iconBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)
        val importance = PrefHelper.instance.notifPrioritySms
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(context.getString(R.string.attention))
        builder.setContentText(context.getString(R.string.snack_bar_text_permission_need_battery_ignor))
        builder.setContentIntent(pIntBroad_BATTERY_REQUEST_CODE)
        builder.setWhen(0)
        builder.setChannelId(pcId)

        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap)
        }

        val style = NotificationCompat.BigTextStyle()
        style.bigText(context.getString(R.string.snack_bar_text_permission_need_battery_ignor))
        builder.setStyle(style)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(NotificationCompat.Action.Builder(R.drawable.ic_message_send_ok,
                    context.getString(R.string.snack_bar_text_permission_need_battery_ignor_ButtonText), pIntBroad_BATTERY_REQUEST_CODE_OK).build())
        } else {
            builder.addAction(buildAction(R.drawable.ic_message_send_ok,context.getString(R.string.snack_bar_text_permission_need_battery_ignor_ButtonText), pIntBroad_BATTERY_REQUEST_CODE_OK))
        }

        val notification = builder.build()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }

        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(505602, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(505602, notification)
        }
    }

    /**
     * Prompts for SMS permission. The tap and the button both broadcast actionNeedSmsPermission
     * with INTENT_CODE 1196758475, the same number used as the notification id, so a receiver
     * reading INTENT_CODE holds the id it needs to cancel this notice.
     */
    fun showNeedSmsPermissionNotification() {

        val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)
        val importance = PrefHelper.instance.notifPrioritySms
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        // Built through buildBroadcast, so it carries INTENT_CODE and the "prosto" extra, and it
        // gets a request code offset by the Intent's identity hash.
        val pIntBroad_open_fq = buildBroadcast(1196758475, AlarmReceiver.actionNeedSmsPermission)

        val needContacts =   context.getString(R.string.need_sms_permission_notification)

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(needContacts)
        builder.setContentIntent(pIntBroad_open_fq)
        builder.setWhen(0)
        builder.setChannelId(pcId)

        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        val style = NotificationCompat.BigTextStyle()
        style.bigText(needContacts)
        builder.setStyle(style)


        // A second PendingIntent with the same action and extras is built for the button. Because
        // of the identity-hash offset, it does not replace the content intent above.
        val pIntBroad_need_permisiom  = buildBroadcast(1196758475, AlarmReceiver.actionNeedSmsPermission)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(NotificationCompat.Action.Builder(R.drawable.ic_send_black,
                    context.getString(R.string.snack_bar_text_permission_need_contacts_ButtonText), pIntBroad_need_permisiom).build())
        } else {
            builder.addAction(buildAction(R.drawable.ic_send_black,context.getString(R.string.snack_bar_text_permission_need_contacts_ButtonText), pIntBroad_need_permisiom))
        }

        val notification = builder.build()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE


        // The id matches the INTENT_CODE carried by both PendingIntents above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(1196758475, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(1196758475, notification)
        }

    }

    /**
     * A plain warning with the limit_send_file_whatp text and no intents, posted under id 505513,
     * so repeats replace it.
     */
    fun showSmsLimitNotification() {

        val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)

        val importance = PrefHelper.instance.notifPrioritySms

        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val sText = context.getString(R.string.limit_send_file_whatp)

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(context.getString(R.string.attention))
        builder.setContentText(sText)
        builder.setWhen(0)
        builder.setChannelId(pcId)

        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        val style = NotificationCompat.BigTextStyle()
        style.bigText(sText)
        builder.setStyle(style)

        val notification = builder.build()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(505513, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(505513, notification)
        }

    }

    /**
     * Posts generic text under the fixed id -238969721 and shows the same text as a short toast.
     * It does not call createNotificationChannel: it reuses the sms channel id and, on O and
     * later, relies on that channel having been created by another method of this class.
     */
    fun createNotiWhithText(sTextContent: String, sTextTitle: String? = null) {

        val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)

        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)

        // A null or empty title falls back to app_name. For example, ("hello", "") and ("hello",
        // null) both show app_name as the title.
        val titleMessage = if (sTextTitle.isNullOrEmpty()) context.getString(R.string.app_name) else sTextTitle

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(titleMessage)
        builder.setContentText(sTextContent)
        builder.setWhen(0)
        builder.setChannelId(pcId)

        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        val style = NotificationCompat.BigTextStyle()
        style.bigText(sTextContent)
        builder.setStyle(style)

        val notification = builder.build()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(-238969721, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(-238969721, notification)
        }

        // The toast is posted through runOnUiThread, so this method can be called from a
        // background thread.
        context.runOnUiThread { toast(sTextContent) }
    }


    /**
     * Posts a messenger-channel notice. The tap and the billing button both open StartActivity
     * with targetExtra TARGET_BILLING and CLEAR_NOTY set to reqCode, the same value used as the
     * notification id. createAppPremiumNotification uses the same 1823389981, so each replaces the
     * other.
     */
    fun createNotiTargetBillint(sTextContent: String, sTextTitle: String? = null, isWhatsApp: Boolean = false) {

        AppLog.logger.info(TAG, " ---- Create messengerPremium alarm notification ----")

        val reqCode = 1823389981


        val intentStop = Intent(AlarmReceiver.actionStopMessenger).putExtra(AlarmReceiver.INTENT_CODE, reqCode)
        val goToPremium = Intent(context.applicationContext, StartActivity::class.java)
            .putExtra(targetExtra, TARGET_BILLING).putExtra(CLEAR_NOTY, reqCode)
        // A fixed request code with FLAG_UPDATE_CURRENT means one PendingIntent is reused, and the
        // latest call's extras apply to it.
        val goToSettings = PendingIntent.getActivity(context.applicationContext, reqCode, goToPremium, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)


        val snmIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_app_with_whatsapp)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_messenger)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_messenger)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_messenger_description)
        val importance = PrefHelper.instance.notifPriorityMessenger

        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val titleMessage = if (sTextTitle.isNullOrEmpty()) context.getString(R.string.app_name) else sTextTitle

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setContentTitle(titleMessage)
        builder.setContentText(sTextContent)
        builder.setContentIntent(goToSettings)
        // Priority is set on the builder here rather than on the built notification.
        // NotificationCompat applies it below O; from O the messenger channel importance decides.
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setWhen(0)


        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        // isWhatsApp only switches the small icon here. The large icon is always
        // ic_app_with_whatsapp.
        if(isWhatsApp) builder.setSmallIcon(R.drawable.ic_app_with_whatsapp) else builder.setSmallIcon(R.mipmap.ic_app_icon)


        val style = NotificationCompat.BigTextStyle()
        style.bigText(sTextContent)
        builder.setStyle(style)

        // The action reuses goToSettings, so the button and the body lead to the same billing
        // screen.
        builder.addAction(buildAction(R.drawable.ic_account_balance_wallet_black_24dp,context.getString(R.string.main_menu_billing), goToSettings))

        val notification = builder.build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
        val notificationCompat = NotificationManagerCompat.from(context)
        notificationCompat.notify(reqCode, notification)

        // Only when isWhatsApp is true, a long toast also shows the isNotPremium head and body
        // joined by a newline.
        if (isWhatsApp) {
            var sBody = context.getString(R.string.prefs_send_to_messenger_isNotPremium_head) + "\n" + context.getString(R.string.prefs_send_to_messenger_isNotPremium_body)
            context.runOnUiThread { longToast(sBody) }
        }

    }


    /**
     * Posts a caller-given title, text and content intent on the other-notification channel.
     */
    fun showOneSignalNotification(title: String, text: String, pendingIntent: PendingIntent) {

        AppLog.logger.info(TAG, " ---- createOneSignalNotification ----")

        val iconBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_othernotification)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_othernotification)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_othernotification_description)
        val importance = PrefHelper.instance.notifPriorityOther
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(title)
        builder.setContentText(text)
        builder.setContentIntent(pendingIntent)
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setWhen(0)
        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap)
        }

        val style = NotificationCompat.BigTextStyle()
        style.bigText(text)
        builder.setStyle(style)

        val notification = builder.build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
        val notificationCompat = NotificationManagerCompat.from(context)
        // Uses NEW_MESSAGE_REQ_CODE as its id, the same as createNewMessageNotification, so a
        // notice from either method replaces one from the other.
        notificationCompat.notify(NEW_MESSAGE_REQ_CODE,notification)

    }


    /**
     * Shows messageText. Tapping it opens StartActivity with targetExtra set to targetChat.
     */
    fun createNewMessageNotification(messageText: String) {

        AppLog.logger.info(TAG, " ---- createNewMessage ----")

        val iconBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)

        val requestCode = NEW_MESSAGE_REQ_CODE

        val chatIntent = Intent(context.applicationContext,StartActivity::class.java)
        chatIntent.putExtra(targetExtra, targetChat)
        // The request code is the fixed NEW_MESSAGE_REQ_CODE and the extras never vary, so
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for every call.
        val pendingIntent = PendingIntent.getActivity(context.applicationContext,requestCode, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val pcId = context.getString(R.string.prefs_notifyChannel_id_othernotification)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_othernotification)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_othernotification_description)
        val importance = PrefHelper.instance.notifPriorityOther
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(context.getString(R.string.new_message))
        builder.setContentText(messageText)
        builder.setContentIntent(pendingIntent)

        val style = NotificationCompat.BigTextStyle()
        style.bigText(messageText)

        builder.setStyle(style)
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setWhen(0)
        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap)
        }

        val notification = builder.build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
        val notificationCompat = NotificationManagerCompat.from(context)
        notificationCompat.notify(requestCode,notification)

    }


    /**
     * Shows the record's phone. Tapping opens StartActivity at TARGET_PUSH_CALL, and a do_call
     * button broadcasts actionCallPush. The parameter is nullable, but the method needs a record
     * with a phone (see the `!!` below).
     */
    fun createPushCallNotification(record: PhoneRecord?) {

        AppLog.logger.info(TAG, " ---- createPushCallNotification ----")


        val iconBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val requestCode = PUSH_CALL_REQ_CODE

        val intent = Intent(context.applicationContext, StartActivity::class.java)

        intent.putExtra(targetExtra, TARGET_PUSH_CALL)

        val endCallPendingIntent = PendingIntent.getActivity(context.applicationContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

       // phone stays nullable here and is used as the text as is. The null case is stopped further
       // down, not at this line.
       val phone = record?.phone

        val pcId = context.getString(R.string.prefs_notifyChannel_id_othernotification)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_othernotification)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_othernotification_description)
        val importance = PrefHelper.instance.notifPriorityOther
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(context.getString(R.string.new_PushCall))
        builder.setContentText(phone)
        builder.setContentIntent(endCallPendingIntent)

        val style = NotificationCompat.BigTextStyle()
        style.bigText(phone)
        builder.setStyle(style)

        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setWhen(0)


        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap)
        }


        // record?.phone!! throws NullPointerException when record or its phone is null. That
        // happens after the builder is filled, so nothing is posted. buildCallCancelIntent also
        // receives record.date as extraTime.
        val callIntent = buildCallCancelIntent(record?.phone!!, record?.date)

        builder.addAction(buildAction(R.drawable.ic_phone,context.getString(R.string.do_call), callIntent))


        val notification = builder.build()

        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
        val notificationCompat = NotificationManagerCompat.from(context)
        notificationCompat.notify(requestCode,notification)

    }



    /**
     * Announces a new version. The title is new_update, the text is the version format filled with
     * versionName, and tapping broadcasts actionUpdateApplication.
     */
    fun createUpdateNotification(versionName: String?,changeLog: String?) {

        AppLog.logger.info(TAG, " ---- createUpdateNotification ----")

        val iconBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val requestCode = 69009

        val pcId = context.getString(R.string.prefs_notifyChannel_id_othernotification)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_othernotification)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_othernotification_description)
        val importance = PrefHelper.instance.notifPriorityOther
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val intent = Intent(AlarmReceiver.actionUpdateApplication)
        intent.putExtra(AlarmReceiver.INTENT_CODE, requestCode)
        // INTENT_CODE and the request code are both 69009, the notification id.
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with that code and action, so a
        // tap on an older copy no longer fires.
        val endCallPendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The expanded text prefers a non-empty domain from the saved config and falls back to
        // changeLog. savedConfig null gives changeLog, getDomain() null or "" gives changeLog, and
        // a non-empty domain gives that domain. A null result is shown as "".
        val message = PrefHelper.instance.savedConfig?.getDomain()?.run { if (isNotEmpty()) this else changeLog } ?: changeLog

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(context.getString(R.string.new_update))
        builder.setContentText(context.getString(R.string.version, versionName))
        builder.setContentIntent(endCallPendingIntent)
        val style = NotificationCompat.BigTextStyle()

        style.bigText(message ?: "")
        builder.setStyle(style)


        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setWhen(0)



        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap)
        }

        val notification = builder.build()


        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
        val notificationCompat = NotificationManagerCompat.from(context)
        notificationCompat.notify(requestCode,notification)

    }

    /**
     * Shows a web-search prompt for a call, and schedules a delayed broadcast that checks the
     * call. One requestCode, derived from the number, is the notification id and the request code
     * of the web and stop PendingIntents. It is also the base and the INTENT_CODE of the check
     * broadcast.
     */
    fun createWebSearchNotification(item: CallLogItem) {

        AppLog.logger.info(TAG, "---- Create Web Notification ----")

        val iconBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_app_with_websearch)
        val number = item.number
        val callId = item.callId
        val name = item.contactName
        val hasName = item.isContact
        // The code hashes the string number + "websearch", for example "555123websearch". The same
        // number always gives the same code, so repeated calls for one number replace one notice.
        val requestCode = (number + "websearch").hashCode()

        val stopIntent = Intent(AlarmReceiver.actionStopWebsite)
        stopIntent.putExtra(AlarmReceiver.INTENT_CODE, requestCode)

        // buildWebPendingIntent sets no update flag. If a WebActivity PendingIntent with this
        // request code already exists, the system returns that one with its original extras.
        val webPendingIntent = buildWebPendingIntent(number, requestCode)
        // Отложенная проверка звонка, по срабатыванию открывается поиск в вебе
        val callPendingIntent = buildCallIntent(callId, requestCode, webPendingIntent)

        val pcId = context.getString(R.string.prefs_notifyChannel_id_othernotification)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_othernotification)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_othernotification_description)
        val importance = PrefHelper.instance.notifPriorityOther
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.drawable.ic_app_with_websearch)
        builder.setContentTitle(context.getString(R.string.open_web_search))
        // Uses the contact name when item.isContact is true, otherwise the number.
        builder.setContentText(if (hasName) context.getString(R.string.checking_search_for_name, name)
                               else context.getString(R.string.checking_search_for_number, number))
        builder.setContentIntent(webPendingIntent)
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setWhen(0)

        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap)
        }

        builder.addAction(buildAction(R.drawable.ic_search_black_24dp, context.getString(R.string.search), webPendingIntent))
        val turnOffTitle = context.getString(R.string.search_turn_off)
        // The turn-off button broadcasts actionStopWebsite with INTENT_CODE requestCode.
        // FLAG_CANCEL_CURRENT cancels an earlier one for this code and action first.
        builder.addAction(buildAction(R.drawable.ic_cancel_notification, turnOffTitle,
                PendingIntent.getBroadcast(context, requestCode, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)))

        val notification = builder.build()

        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
        val notificationCompat = NotificationManagerCompat.from(context)
        notificationCompat.notify((number + "websearch").hashCode(), notification)

        // The check fires smsAfterCallDelay milliseconds from now on the ELAPSED_REALTIME clock,
        // which does not wake a sleeping device; it is delivered when the device next wakes. From
        // KITKAT setExact asks for exact timing; older versions use set.
        val delay = PrefHelper.instance.smsAfterCallDelay
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager?.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, callPendingIntent)
        } else {
            alarmManager?.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, callPendingIntent)
        }
    }

    /**
     * Both *BroadcastPending methods have this same body. getBroadcast with FLAG_NO_CREATE returns
     * null when no matching PendingIntent exists, so the result says whether one for this explicit
     * component and request code is alive. Extras play no part in the match.
     */
    fun isCallBroadcastPending(serviceClass: Class<out BroadcastReceiver>, reqCode: Int): Boolean {

        return PendingIntent.getBroadcast(context, reqCode, Intent(context,serviceClass), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null

    }

    fun isAlarmBroadcastPending(serviceClass: Class<out BroadcastReceiver>, reqCode: Int): Boolean {

        return PendingIntent.getBroadcast(context, reqCode, Intent(context,serviceClass), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null

    }

    /**
     * Both *ServicePending methods do the same through getService. Since the class passed in is a
     * BroadcastReceiver, they find only PendingIntents created with getService for that component
     * and code.
     */
    fun isCallServicePending(serviceClass: Class<out BroadcastReceiver>, reqCode: Int): Boolean {

        return PendingIntent.getService(context, reqCode, Intent(context,serviceClass), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null

    }

    fun isAlarmServicePending(serviceClass: Class<out BroadcastReceiver>, reqCode: Int): Boolean {

        return PendingIntent.getService(context, reqCode, Intent(context,serviceClass), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null

    }

    /**
     * From API 21 the given icon is used. Below 21 this method uses R.drawable.transparent
     * instead, and the title and intent stay as given.
     */
    fun buildAction(icon: Int, title: CharSequence, intent: PendingIntent): NotificationCompat.Action {

        if(Build.VERSION.SDK_INT >= 21){
            return NotificationCompat.Action(icon, title, intent)
        } else {
            return NotificationCompat.Action(R.drawable.transparent, title, intent)
        }

    }

    // Отменяет нотификейшн по его коду
    fun cancelNotification(requestCode: Int) {
        // Cancels by id with a null tag. The default notification posted before M with the tag
        // "tagNOTIFY" is keyed by tag and id, so it is not removed by this call.
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(requestCode)
    }

    /**
     * Posts the screen-on notice under 505545, then schedules a broadcast of actionScreenOn three
     * seconds later. The broadcast carries INTENT_CODE 505545 and KEY_FOR_SCREEN = "SCREEN_ON", so
     * the receiver gets the notice's id.
     */
    fun showScreenOnNotification(sTextContent: String?) {

        val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)

        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)
        val importance = PrefHelper.instance.notifPrioritySms
        createNotificationChannel(pcId, pcName, pcDescril, importance)


        // String concatenation turns a null sTextContent into the text "null" at the end of the
        // description.
        val messageText = context.getString(R.string.send_whtp_for_on_screen_title_desc) + " " + sTextContent


        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(context.getString(R.string.send_whtp_for_on_screen_title))
        builder.setContentText(messageText)
        builder.setWhen(0)
        builder.setChannelId(pcId)

        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        val style = NotificationCompat.BigTextStyle()
        style.bigText(messageText)
        builder.setStyle(style)

        val notification = builder.build()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(505545, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(505545, notification)
        }

        val iBroadcast = Intent(AlarmReceiver.actionScreenOn)
        iBroadcast.putExtra(AlarmReceiver.INTENT_CODE, 505545)
        iBroadcast.putExtra("KEY_FOR_SCREEN", "SCREEN_ON")

        // A fixed code with FLAG_UPDATE_CURRENT reuses one PendingIntent. Setting an alarm with an
        // equal PendingIntent replaces the alarm already pending, so repeated calls keep only the
        // latest three-second check.
        val pIntBroad_screenCheck = PendingIntent.getBroadcast(context, 505545, iBroadcast, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // From M, setExactAndAllowWhileIdle lets the alarm fire during Doze. KITKAT up to L uses
        // setExact, and older versions use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(3, SystemClock.elapsedRealtime() + 3000, pIntBroad_screenCheck)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(3, SystemClock.elapsedRealtime() + 3000, pIntBroad_screenCheck)
        } else {
            alarmMgr.set(3, SystemClock.elapsedRealtime() + 3000, pIntBroad_screenCheck)
        }
    }

    /**
     * Posts under id 505544 a notice whose body and "more" button both broadcast
     * actionOpenLinkUnblockDisplay with the "prosto" extra. The four screen aliases at the end of
     * the class also land here.
     */
    fun showBatteryOrUnlock() {

        val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)
        val importance = PrefHelper.instance.notifPrioritySms
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val needunLock = context.getString(R.string.error_send_messenger_need_unlock_descript)

        // nextInt(9990) returns 0 to 9989, so randCode is between 10 and 9999. It is added to the
        // Intent's identity hash, for example 57 + hash, so the body and the button get separate
        // PendingIntents.
        val randCode = Random().nextInt(9990) + 10
        val iBroadcast = Intent(AlarmReceiver.actionOpenLinkUnblockDisplay)
        iBroadcast.putExtra("prosto", "prosto")
        val pIntBroad_screen = PendingIntent.getBroadcast(context, randCode + iBroadcast.hashCode(), iBroadcast,   PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)


        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(context.getString(R.string.error_send_messenger_need_unlock_title))
        builder.setContentText(context.getString(R.string.error_send_messenger_need_unlock_descript))
        builder.setContentIntent(pIntBroad_screen)
        builder.setWhen(0)
        builder.setChannelId(pcId)

        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        val randCode2 = Random().nextInt(9990) + 10
        val iBroadcast2 = Intent(AlarmReceiver.actionOpenLinkUnblockDisplay)
        iBroadcast2.putExtra("prosto", "prosto")
        val openLinkDisplayUnblockBtn = PendingIntent.getBroadcast(context, randCode2 + iBroadcast2.hashCode(), iBroadcast2,   PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(NotificationCompat.Action.Builder(R.drawable.icon_question,
                    context.getString(R.string.prosto_podrobnee), openLinkDisplayUnblockBtn).build())
        } else {
            builder.addAction(buildAction(R.drawable.icon_question, context.getString(R.string.prosto_podrobnee),openLinkDisplayUnblockBtn))
        }

        val style = NotificationCompat.BigTextStyle()
        style.bigText(needunLock)
        builder.setStyle(style)

        val notification = builder.build()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }

        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(505544, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(505544, notification)
        }
    }

    /**
     * Asks the user to confirm planned sends for the calls in araCallId. The body and the
     * "selectable" button broadcast actionConfirmSelectorWorkmanPlannedSend; the other buttons
     * broadcast the cancel and confirm actions. Each carries the call ids and INTENT_CODE
     * 1466906708, the notification id, which createWorkmanSelectPatternNotification also uses.
     */
    fun createWorkmanConfirmNotification(iCountAll: Int?, araCallId: Array<String>?) {

        AppLog.logger.info(TAG, "---- createAlarmNotification ----")

        val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)
        val importance = PrefHelper.instance.notifPrioritySms
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val requestCode = 1466906708
        val title = context.getString(R.string.workman_planned_need_confirm)
        // iCountAll fills the count placeholder. A null Int is formatted by String.format as the
        // text "null".
        val text = context.getString(R.string.workman_planned_need_confirm_count, iCountAll)

        // buildCallIdBroadcast applies `!!` to araCallId, so a null array throws here before
        // anything is posted. An empty array only leaves out the INTENT_ARA_CALLID extra.
        val pIntContent = buildCallIdBroadcast(requestCode, AlarmReceiver.actionConfirmSelectorWorkmanPlannedSend, araCallId)

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(title)
        builder.setContentText(text)
        builder.setContentIntent(pIntContent)
        builder.setWhen(0)

        val style = NotificationCompat.BigTextStyle()
        style.bigText(text)
        builder.setStyle(style)
        builder.setChannelId(pcId)

        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        // Three buttons are built from one base code. The content and selectable intents even
        // share their action, and they stay distinct only because buildCallIdBroadcast adds each
        // Intent's identity hash.
        val pIntCancel = buildCallIdBroadcast(requestCode, AlarmReceiver.actionCancelWorkmanPlannedSend, araCallId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(NotificationCompat.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                    context.getString(R.string.cancel), pIntCancel).build())
        } else {
            builder.addAction(buildAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.cancel), pIntCancel))
        }

        val selectableTitle = context.getString(R.string.workman_planned_selectable)
        val pIntSelectable = buildCallIdBroadcast(requestCode, AlarmReceiver.actionConfirmSelectorWorkmanPlannedSend, araCallId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, selectableTitle, pIntSelectable).build())
        } else {
            builder.addAction(buildAction(android.R.drawable.ic_menu_send, selectableTitle, pIntSelectable))
        }

        val confirmedTitle = context.getString(R.string.workman_planned_confirmed)
        val pIntConfirmed = buildCallIdBroadcast(requestCode, AlarmReceiver.actionConfirmWorkmanPlannedSend, araCallId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, confirmedTitle, pIntConfirmed).build())
        } else {
            builder.addAction(buildAction(android.R.drawable.ic_menu_send, confirmedTitle, pIntConfirmed))
        }

        val notification = builder.build()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(requestCode, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(requestCode, notification)
        }
    }

    /**
     * Has the same layout, channel and id as the confirm notice. Its third button opens
     * SelectPatternActivity through buildPlannedIntent, with extraForAll and extraPlanned set.
     * Either notice replaces the other.
     */
    fun createWorkmanSelectPatternNotification(iCountAll: Int?, araCallId: Array<String>?) {

        AppLog.logger.info(TAG, "---- createAlarmNotification ----")

        val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)
        val importance = PrefHelper.instance.notifPrioritySms
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val requestCode = 1466906708
        val title = context.getString(R.string.workman_planned_need_select_pattern)
        // The count shown is the array size, not iCountAll. A null array gives null here, but the
        // buildCallIdBroadcast call just below then throws on its `!!`.
        val text = context.getString(R.string.workman_planned_need_select_pattern_count, araCallId?.size)

        val pIntContent = buildCallIdBroadcast(requestCode, AlarmReceiver.actionConfirmSelectorWorkmanPlannedSend, araCallId)

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(title)
        builder.setContentText(text)
        builder.setContentIntent(pIntContent)
        builder.setWhen(0)

        val style = NotificationCompat.BigTextStyle()
        style.bigText(text)
        builder.setStyle(style)
        builder.setChannelId(pcId)

        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        val pIntCancel = buildCallIdBroadcast(requestCode, AlarmReceiver.actionCancelWorkmanPlannedSend, araCallId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(NotificationCompat.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                    context.getString(R.string.cancel), pIntCancel).build())
        } else {
            builder.addAction(buildAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.cancel), pIntCancel))
        }

        val pIntSelectable = buildCallIdBroadcast(requestCode, AlarmReceiver.actionConfirmSelectorWorkmanPlannedSend, araCallId)
        val selectableTitle = context.getString(R.string.workman_planned_selectable)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, selectableTitle, pIntSelectable).build())
        } else {
            builder.addAction(buildAction(android.R.drawable.ic_menu_send, selectableTitle, pIntSelectable))
        }

        // The request code is the same value the notification uses, and buildPlannedIntent passes
        // it on as extraRequestCode.
        val pIntForAll = buildPlannedIntent(requestCode)
        val forAllTitle = context.getString(R.string.workman_planned_select_for_all)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, forAllTitle, pIntForAll).build())
        } else {
            builder.addAction(buildAction(android.R.drawable.ic_menu_send, forAllTitle, pIntForAll))
        }

        val notification = builder.build()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(requestCode, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(requestCode, notification)
        }
    }

    /**
     * Tracks a retry batch under the id -719003258. When iCountAll equals iCountSend, including
     * when both are null, the notice is cancelled and nothing else happens. patternName is not
     * used.
     */
    fun createWorkmanRetryNotification(iCountAll: Int?, iCountSend: Int?, patternName: String?, state: String?, araIdMessage: Array<String>?) {

        AppLog.logger.info(TAG, "---- createAlarmNotification ----")

        val requestCode = -719003258

        // A batch where every message has been handled clears its notice. For example, 5 and 5
        // cancels, while 5 and 3 posts.
        if (iCountAll == iCountSend) {
            NotificationManagerCompat.from(context).cancel(requestCode)
        } else {

            val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
            val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
            val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
            val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)
            val importance = PrefHelper.instance.notifPrioritySms
            createNotificationChannel(pcId, pcName, pcDescril, importance)

            val sendTitle = context.getString(R.string.workman_planned_send_sms)
            val sendedTitle = context.getString(R.string.workman_planned_sended_sms_count, iCountAll)
            val errorText = context.getString(R.string.workman_planned_retry_sms_error_count, iCountAll)
            // statusText is the formatted stat string, a space, then sent/all. For example,
            // iCountAll 5 and iCountSend 3 give "<stat for 5> 3/5".
            val statusText = context.getString(R.string.workman_planned_retry_sms_sending_stat, iCountAll) + " " + iCountSend + "/" + iCountAll

            val builder = NotificationCompat.Builder(context, pcId)
            builder.setSmallIcon(R.mipmap.ic_app_icon)
            // state "1" selects sendTitle with errorText for both the collapsed and the expanded
            // text. Any other value, including null, selects sendedTitle with statusText.
            builder.setContentTitle(if (state != "1") sendedTitle else sendTitle)
            builder.setContentText(if (state == "1") errorText else statusText)
            builder.setWhen(0)

            val style = NotificationCompat.BigTextStyle()
            style.bigText(if (state != "1") statusText else errorText)
            builder.setStyle(style)
            builder.setChannelId(pcId)

            if (snmIcon != null) {
                builder.setLargeIcon(snmIcon)
            }

            val intent = Intent(AlarmReceiver.actionCancelWorkmanSendErrorSms)
            // `!!` makes a null araIdMessage throw. An empty array leaves out
            // INTENT_ARA_ID_MESSAGE, and INTENT_CODE is still set.
            if (araIdMessage!!.isNotEmpty()) intent.putExtra(AlarmReceiver.INTENT_ARA_ID_MESSAGE, araIdMessage)
            intent.putExtra(AlarmReceiver.INTENT_CODE, requestCode)
            intent.putExtra("prosto", "prosto")
            // The same identity-hash offset as buildBroadcast, so each update of this notice gets
            // a new cancel PendingIntent.
            val cancellAction = PendingIntent.getBroadcast(context, requestCode + intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.addAction(NotificationCompat.Action.Builder(android.R.drawable.ic_dialog_info,
                        context.getString(R.string.cancel), cancellAction).build())
            } else {
                builder.addAction(buildAction(android.R.drawable.ic_menu_send, context.getString(R.string.cancel), cancellAction))
            }

            val notification = builder.build()

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notification.priority = Notification.PRIORITY_MAX
            }
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
            notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(requestCode, notification)
            } else {
                val notificationCompat = NotificationManagerCompat.from(context)
                notificationCompat.notify(requestCode, notification)
            }
        }
    }

    /**
     * Shows the progress of a sending batch under id 199170383, and cancels it once iCountAll
     * equals iCountSend. The cancel button broadcasts actionCancelWorkmanPlannedSend with the call
     * ids, built through buildCallIdBroadcast, so a null araCallId throws.
     */
    fun createWorkmanSendingNotification(iCountAll: Int?, iCountSend: Int?, patternName: String?, state: String?, araCallId: Array<String>?) {

        AppLog.logger.info(TAG, "---- createAlarmNotification ----")

        val requestCode = 199170383

        if (iCountAll == iCountSend) {
            NotificationManagerCompat.from(context).cancel(requestCode)
        } else {

            val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
            val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
            val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
            val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)
            val importance = PrefHelper.instance.notifPrioritySms
            createNotificationChannel(pcId, pcName, pcDescril, importance)

            val sendTitle = context.getString(R.string.workman_planned_send_sms)
            val sendedTitle = context.getString(R.string.workman_planned_sended_sms_count, iCountAll)
            val sendCountText = context.getString(R.string.workman_planned_send_sms_count, iCountAll)
            // No space is inserted before the counts. For example, patternName "A" with 2 of 7
            // sent gives the sending_status text for "A" followed directly by "2/7".
            val statusText = context.getString(R.string.workman_planned_sending_status, patternName) + iCountSend + "/" + iCountAll

            val builder = NotificationCompat.Builder(context, pcId)
            builder.setSmallIcon(R.mipmap.ic_app_icon)
            builder.setContentTitle(if (state != "1") sendedTitle else sendTitle)
            builder.setContentText(if (state != "1") statusText else sendCountText)
            builder.setWhen(0)

            val style = NotificationCompat.BigTextStyle()
            // With state "1" the title is sendTitle, the text is sendCountText and the expanded
            // text is empty. Any other state shows sendedTitle and statusText in both views.
            style.bigText(if (state == "1") "" else statusText)
            builder.setStyle(style)
            builder.setChannelId(pcId)

            if (snmIcon != null) {
                builder.setLargeIcon(snmIcon)
            }

            val pIntCancel = buildCallIdBroadcast(requestCode, AlarmReceiver.actionCancelWorkmanPlannedSend, araCallId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.addAction(NotificationCompat.Action.Builder(android.R.drawable.ic_dialog_info,
                        context.getString(R.string.cancel), pIntCancel).build())
            } else {
                builder.addAction(buildAction(android.R.drawable.ic_menu_send, context.getString(R.string.cancel), pIntCancel))
            }

            val notification = builder.build()

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notification.priority = Notification.PRIORITY_MAX
            }
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
            notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(requestCode, notification)
            } else {
                val notificationCompat = NotificationManagerCompat.from(context)
                notificationCompat.notify(requestCode, notification)
            }
        }
    }

    /**
     * Builds the broadcast for actionCallPush, carrying the phone, dateTime (nullable) and
     * INTENT_CODE PUSH_CALL_REQ_CODE, which equals the push-call notification id. The request code
     * is that value plus the Intent's identity hash, combined with FLAG_CANCEL_CURRENT.
     */
    fun buildCallCancelIntent(phone: String, dateTime: Long?): PendingIntent {

        val intent = Intent(AlarmReceiver.actionCallPush)
        intent.putExtra(AlarmReceiver.extraPhone, phone)
        intent.putExtra(AlarmReceiver.extraTime, dateTime)
        intent.putExtra(AlarmReceiver.INTENT_CODE, PUSH_CALL_REQ_CODE)

        return PendingIntent.getBroadcast(context, PUSH_CALL_REQ_CODE + intent.hashCode(), intent,   PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    }

    /**
     * Builds an activity PendingIntent for WebActivity that carries the number. Without
     * FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code is returned
     * unchanged, still holding the number it was first made with.
     */
    fun buildWebPendingIntent(number: String, requestCode: Int): PendingIntent {
        val webIntent = Intent(context, WebActivity::class.java)
        webIntent.putExtra(WebActivity.numberExtra, number)
        val webPendingIntent = PendingIntent.getActivity(context, requestCode, webIntent, PendingIntent.FLAG_IMMUTABLE)
        return webPendingIntent
    }

    /**
     * Opens SelectPatternActivity with extraForAll and extraPlanned set to true, the sms pattern
     * type, and requestCode as extraRequestCode. The extras depend only on requestCode, so reusing
     * an existing PendingIntent returns the same values.
     */
    fun buildPlannedIntent(requestCode: Int): PendingIntent {

        val webIntent = Intent(context, SelectPatternActivity::class.java)
        webIntent.putExtra(SelectPatternActivity.extraForAll, true)
        webIntent.putExtra(SelectPatternActivity.extraPatternType, PatternUtil.PatternType.smsType)
        webIntent.putExtra(SelectPatternActivity.extraPlanned, true)
        webIntent.putExtra(SelectPatternActivity.extraRequestCode, requestCode)
        return PendingIntent.getActivity(context, requestCode, webIntent, PendingIntent.FLAG_IMMUTABLE)

    }

    /**
     * Builds the activity PendingIntent that opens pattern selection for one message, copying its
     * title, tag, locale, encoded extra and SIM index. No update flag is set, so a second call
     * with the same randCodeExtra returns the first PendingIntent with the first message's extras.
     * Callers derive that code from the message tag.
     */
    fun buildSelectPatternMessageIntent(message: SmsMessage2, randCodeExtra: Int, isError: Int?, patternType: Int = PatternUtil.PatternType.smsType): PendingIntent {

        val intent = Intent(context,SelectPatternActivity::class.java)
        intent.putExtra(SelectPatternActivity.extraTitle, message.title)
        intent.putExtra(SelectPatternActivity.extraTag, message.tag)
        intent.putExtra(SelectPatternActivity.extraIsError, isError)
        intent.putExtra(SelectPatternActivity.extraLocale, message.locale)
        intent.putExtra(SelectPatternActivity.extraPatternType, patternType)
        intent.putExtra(SelectPatternActivity.extraEncodedText, message.extra)
        intent.putExtra(SelectPatternActivity.extraPlanned, false)
        intent.putExtra(SelectPatternActivity.extraSimIndex, message.simIndex)

        // The favourite flag and uuid are added only for favourite messages; for other messages
        // both extras are absent rather than false or null.
        if(message.isFavorite()){
            intent.putExtra(SelectPatternActivity.extraFavorite,message.isFavorite())
            intent.putExtra(SelectPatternActivity.extraMessageUuid,message.uuid)
        }

        // The request code is randCodeExtra itself, with no identity-hash offset. That is why
        // equal codes resolve to the same PendingIntent here.
        return PendingIntent.getActivity(context, randCodeExtra, intent, PendingIntent.FLAG_IMMUTABLE)

    }

    /**
     * Builds the broadcast for actionCheckCall, carrying requestCode as INTENT_CODE, the callId,
     * and the given PendingIntent nested under extraPending. createWebSearchNotification schedules
     * it on the alarm.
     */
    fun buildCallIntent(callId: String,requestCode: Int, pendingIntent: PendingIntent): PendingIntent {

        val callIntent = Intent(AlarmReceiver.actionCheckCall)
        callIntent.putExtra(AlarmReceiver.INTENT_CODE, requestCode)
        callIntent.putExtra(AlarmReceiver.extraCallId, callId)
        callIntent.putExtra(AlarmReceiver.extraPending, pendingIntent)

        return PendingIntent.getBroadcast(context, requestCode + callIntent.hashCode(), callIntent,   PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Builds the shared broadcast for the workman notices. The call ids are added only when the
     * array is non-empty, and INTENT_CODE and the "prosto" extra are always added.
     */
    fun buildCallIdBroadcast(requestCode: Int, action: String, araCallId: Array<String>?): PendingIntent {

        val callidIntent = Intent(action)
        // `!!` throws on a null array. Every workman caller passes its array straight through, so
        // a null array fails there too.
        if(araCallId!!.isNotEmpty()) callidIntent.putExtra(AlarmReceiver.INTENT_ARA_CALLID, araCallId)
        callidIntent.putExtra(AlarmReceiver.INTENT_CODE, requestCode)
        callidIntent.putExtra("prosto", "prosto")

        return PendingIntent.getBroadcast(context, requestCode + callidIntent.hashCode(), callidIntent,   PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Packs an SmsMessage2 into a broadcast field by field. tag goes under extraPhone, title under
     * extraNameFileWhatsapp, category under extraSecondaryNumber and locale under extraCallId. The
     * rest go under WorkManagerKey names, and the receiver must read the same keys back. subId is
     * written twice, under extraTypeCall and KEY_MSG_CALL_TYPE.
     */
    fun buildMessageBroadcast(message: SmsMessage2, randCodeExtra: Int, action: String, pending: PendingIntent?, receiver: String?,avtoDelete: Boolean? = false): PendingIntent {

        val iBroadcast = Intent(action)
        iBroadcast.putExtra(AlarmReceiver.extraPhone,               message.tag)
        iBroadcast.putExtra(AlarmReceiver.extraNameFileWhatsapp,    message.title)
        iBroadcast.putExtra(AlarmReceiver.extraPending,             pending)
        iBroadcast.putExtra(AlarmReceiver.INTENT_CODE,              randCodeExtra)
        iBroadcast.putExtra(AlarmReceiver.extraSecondaryNumber,     message.category)
        iBroadcast.putExtra(AlarmReceiver.extraCallId,              message.locale)
        iBroadcast.putExtra(AlarmReceiver.extraEncodedText,         message.extra)

        // Each WorkManagerKey is used through its enum name as the extra key, so renaming an enum
        // entry changes the key.
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_ITYPE_FROM_PUSH.name, message.attempts)
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_B_HAVE_WHTP.name,message.isDeleted())
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_B_HAVE_VBR.name,message.isSpam())
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_B_NEED_SEND_EPMTYTEXT.name,message.isSent())
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_ITYPE_MESSAGE.name,message.simIndex)
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_SID_COMPANY_REPLY.name,message.contactName)
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_ICOUNT_SEND.name,message.priority)
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_B_FROM_RESEND_OPEN_LAST.name,message.isLocked())
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_B_FROM_RESEND_OPEN.name,message.isFlagged())
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_SDESCRIPTION.name, message.body)
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_ID.name, message.uuid)
        iBroadcast.putExtra(AlarmReceiver.extraTypeCall,            message.subId)
        iBroadcast.putExtra(WorkManagerKey.KEY_MSG_CALL_TYPE.name, message.subId)
        iBroadcast.putExtra(AlarmReceiver.extraFromSims,avtoDelete)

        // extraMessenger is added only when receiver is non-null. In this class, callers pass "0"
        // or requestFactory.
        receiver?.let {
            iBroadcast.putExtra(AlarmReceiver.extraMessenger, receiver)
        }

        return PendingIntent.getBroadcast(context, randCodeExtra + iBroadcast.hashCode(), iBroadcast,   PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Builds a broadcast carrying only the text and number. Its request code is requestCode plus
     * the Intent's identity hash, so a number's hash alone never reuses an older PendingIntent.
     */
    fun buildSmsBroadcast(stext: String, snumber: String, requestCode: Int, action: String): PendingIntent {
        val iBroadcast = Intent(action)
        iBroadcast.putExtra(AlarmReceiver.extraText, stext)
        iBroadcast.putExtra(AlarmReceiver.extraNumber, snumber)
        return PendingIntent.getBroadcast(context, requestCode + iBroadcast.hashCode(), iBroadcast,   PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Builds a broadcast with the "needWhite" extra, using the same identity-hash offset as the
     * other builders.
     */
    fun buildWhiteBroadcast(requestCode: Int, action: String): PendingIntent {
        val iBroadcast = Intent(action)
        iBroadcast.putExtra("needWhite", "needWhite")
        return PendingIntent.getBroadcast(context, requestCode + iBroadcast.hashCode(), iBroadcast,   PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }



    /**
     * Posts the errors_one_signal_only_patternsend text under id 505557 with no intent. Like
     * createNotiWhithText, it does not create the sms channel itself.
     */
    fun showUnlockNotification() {

        val snmIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)

        val errorName = context.getString(R.string.errors_one_signal_only_patternsend)


        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(errorName)
        builder.setWhen(0)
        builder.setChannelId(pcId)

        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        val style2 = NotificationCompat.BigTextStyle()
        style2.bigText(errorName)
        builder.setStyle(style2)

        val notification = builder.build()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(505557, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(505557, notification)
        }
    }

    /**
     * Uses the same fixed id and billing intent as createNotiTargetBillint, so each replaces the
     * other. A long toast with the isNotPremium head and body is always shown after posting, from
     * any thread through runOnUiThread.
     */
    fun createAppPremiumNotification(state: Int) {

        AppLog.logger.info(TAG, " ---- Create messengerPremium alarm notification ----")


        val isWhatsApp = PrefHelper.instance.defMessenger == "1"
        val formWhatsApp = PrefHelper.instance.smsAfterCallDelay
        val requestCode = 1823389981

        val intentStop = Intent(AlarmReceiver.actionStopMessenger).putExtra(AlarmReceiver.INTENT_CODE, requestCode)
        val goToPremium = Intent(context.applicationContext, StartActivity::class.java)
            .putExtra(targetExtra, TARGET_BILLING).putExtra(CLEAR_NOTY, requestCode)
        val goToSettings =
            PendingIntent.getActivity(context.applicationContext, requestCode, goToPremium, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)


        // Only when state equals whatsAppType do the icons follow defMessenger: "1" gives
        // ic_app_with_whatsapp, any other value ic_viber. Other states use the app icon. The small
        // icon below follows the same rule.
        val snmIcon =   if(state == PatternUtil.PatternType.whatsAppType) {
                            if(isWhatsApp) BitmapFactory.decodeResource(context.resources, R.drawable.ic_app_with_whatsapp)
                            else  BitmapFactory.decodeResource(context.resources, R.drawable.ic_viber)

                        }   else BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)



        val pcId = context.getString(R.string.prefs_notifyChannel_id_messenger)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_messenger)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_messenger_description)
        val importance = PrefHelper.instance.notifPriorityMessenger

        createNotificationChannel(pcId, pcName, pcDescril, importance)


        val builder = NotificationCompat.Builder(context, pcId)
        if (state == PatternUtil.PatternType.whatsAppType) {
            if(isWhatsApp) builder.setSmallIcon(R.drawable.ic_app_with_whatsapp) else builder.setSmallIcon(R.drawable.ic_viber)
        } else builder.setSmallIcon(R.mipmap.ic_app_icon)

        val titleNotify = context.getString(R.string.sending_not_available)

        builder.setContentTitle(titleNotify)
        builder.setContentText(context.getString(R.string.prefs_send_to_messenger_isNotPremium_body))
        builder.setContentIntent(goToSettings)
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setWhen(0)



        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        builder.addAction(buildAction(R.drawable.ic_account_balance_wallet_black_24dp,context.getString(R.string.main_menu_billing), goToSettings))


        val notification = builder.build()

        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
        val notificationCompat = NotificationManagerCompat.from(context)
        notificationCompat.notify(requestCode,notification)

        var sBody = context.getString(R.string.prefs_send_to_messenger_isNotPremium_head) + "\n" + context.getString(R.string.prefs_send_to_messenger_isNotPremium_body)


        context.runOnUiThread { longToast(sBody) }


    }

    /**
     * Loads the calls since local midnight, drops entries that are equal, orders the rest newest
     * first, and turns them into summary text through CallEntryMapper and JournalSummarizer. The
     * notice is built and posted only in the success callback. No scheduler is set, so the work
     * runs on whatever thread getCallsCount emits on.
     */
    fun createDayStatNotification() {

        AppLog.logger.info(TAG, " ---- Create createDayStatNotification notification ----")

        var statText = ""
        val dayStart = DateTime.now().withTimeAtStartOfDay()

        // If mapCalls returns null, the `!!` throws inside the success lambda. RxJava routes that
        // to the error callback, which only prints the stack trace, so nothing is posted and
        // dayStatShown is left as it was.
        CallLogUtil(context).getCallsCount(dayStart.millis)
                .map { calls -> calls.distinct() }
                .map { calls -> calls.sortedByDescending { it.timestamp } }
                .subscribe({ calls ->

                    statText = JournalSummarizer.summarize(context, CallEntryMapper.mapCalls(calls)!!).second

                    val reqCode = -1711455617
                    val intentStop = Intent(AlarmReceiver.actionStopDaystats).putExtra(AlarmReceiver.INTENT_CODE, reqCode)
                    val intent = Intent(context.applicationContext, StartActivity::class.java)
                            .putExtra(targetExtra, TARGET_JOURNAL).putExtra(CLEAR_NOTY, reqCode)
                    val goToJournal = PendingIntent.getActivity(context.applicationContext, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                    val iconBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
                    val pcId = context.getString(R.string.prefs_notifyChannel_id_othernotification)
                    val pcName = context.getString(R.string.prefs_notifyChannel_name_othernotification)
                    val pcDescril = context.getString(R.string.prefs_notifyChannel_name_othernotification_description)
                    val importance = PrefHelper.instance.notifPriorityOther
                    createNotificationChannel(pcId, pcName, pcDescril, importance)

                    val builder = NotificationCompat.Builder(context, pcId)
                    builder.setSmallIcon(R.mipmap.ic_app_icon)
                    builder.setContentTitle(context.getString(R.string.prefs_dayStat_head))
                    builder.setContentText(statText)
                    builder.setContentIntent(goToJournal)
                    builder.priority = NotificationCompat.PRIORITY_MAX
                    builder.setWhen(0)

                    if (iconBitmap != null) {
                        builder.setLargeIcon(iconBitmap)
                    }

                    builder.addAction(buildAction(R.drawable.ic_journal_24dp, context.getString(R.string.main_menu_journal), goToJournal))

                    val notification = builder.build()
                    notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
                    notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
                    notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
                    // Below O the built notification is demoted to PRIORITY_LOW, even though the
                    // builder asked for PRIORITY_MAX. The value written after build wins.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        notification.priority = Notification.PRIORITY_LOW
                    }

                    NotificationManagerCompat.from(context).notify(reqCode, notification)
                    // Set only after posting, so it becomes true only when the notice was actually
                    // handed to the system.
                    PrefHelper.instance.dayStatShown = true

                }, { it.printStackTrace() })
    }

    /**
     * Builds the ongoing status notice. With call-log permission it delegates to
     * createDefaultNotificationFromCalls and returns. Without it, the same notice is built here
     * from the sent counter only.
     */
    fun createDefaultNotification(needSound: Boolean = false) {

        AppLog.logger.info(TAG, " ---- createDefaultNotification ----")

        val time = DateTime.now().withTimeAtStartOfDay().millis
        AppLog.logger.info("Test_perfomance", " - NotifyUtil createDefaultNotification - CallLogUtil - getCallsCount - time - $time")

        if (PermissionChecker(context).canReadCallLog()) {
            createDefaultNotificationFromCalls(needSound)
        } else {

            AppLog.logger.info("SetEventSeeForOldCall", " - createDefaultNotification ошибка, требуется доступ к журналу - ")
            AppLog.logger.info("Test_perfomance", " - NotifyUtil createDefaultNotification - SUBSCRIBER - Contact -CallLogUtil - getCallsCount - time - $time")

            val intent = Intent(context, StartActivity::class.java)
            // isUnlimited is true only when a config exists and reports an active subscription.
            // limit falls back to 5 when the config or its smsInDay is null.
            val isUnlimited = ConfigUtil.instance.config?.hasAnyActiveSubscription() == true
            val iconBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
            val sentCount = MessagesUtil.util.countSentSms() + MessagesUtil.util.countSentMessenger()
            val limit = ConfigUtil.instance.config?.smsInDay ?: 5

            // An unlimited user always sees default_notif with sentCount. Otherwise default_notif
            // shows while sentCount is below limit, and available_15proc shows once it reaches
            // limit. Example: limit 5 with 4 sent gives default_notif(4); 5 sent gives
            // available_15proc.
            val text = when {
                isUnlimited -> context.getString(R.string.default_notif, sentCount)
                limit > sentCount -> context.getString(R.string.default_notif, sentCount).toString()
                else -> context.getString(R.string.available_15proc)
            }

            if (PrefHelper.instance.openJournalByDefault) {
                intent.putExtra(targetExtra, TARGET_JOURNAL)
            } else {
                intent.putExtra(targetExtra, TARGET_PATTERN)
            }

            // A fixed request code with FLAG_UPDATE_CURRENT means each refresh overwrites the
            // target extra of the one PendingIntent.
            val pendingIntent = PendingIntent.getActivity(context, DEFAULT_REQUESTCODE, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val pcId = context.getString(R.string.prefs_notifyChannel_id_othernotification)
            val pcName = context.getString(R.string.prefs_notifyChannel_name_othernotification)
            val pcDescril = context.getString(R.string.prefs_notifyChannel_name_othernotification_description)
            val importance = PrefHelper.instance.notifPriorityOther
            createNotificationChannel(pcId, pcName, pcDescril, importance)

            val builder = NotificationCompat.Builder(context, pcId)
            builder.setSmallIcon(R.mipmap.ic_app_icon)
            builder.setContentTitle(context.getString(R.string.app_name))
            builder.setContentText(text)
            builder.setContentIntent(pendingIntent)
            // Ongoing, and unlike most notices here no auto-cancel flag is added, so it stays
            // until replaced or cancelled.
            builder.setOngoing(true)
            // The channel importance from PrefHelper is also used as the builder's compat
            // priority. Below O it is overridden by PRIORITY_LOW after build.
            builder.priority = importance
            builder.setWhen(0)

            val style = NotificationCompat.BigTextStyle()
            style.bigText(text)
            builder.setStyle(style)
            builder.setChannelId(pcId)

            if (iconBitmap != null) {
                builder.setLargeIcon(iconBitmap)
            }

            // When a limited user is at or over the limit, the expanded text is replaced with
            // available_15proc, which here matches the collapsed text already chosen.
            if (!isUnlimited && sentCount >= limit) {
                val limitText = context.getString(R.string.available_15proc)
                val limitStyle = NotificationCompat.BigTextStyle()
                limitStyle.bigText(limitText)
                builder.setStyle(limitStyle)
            }

            val notification = builder.build()

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notification.priority = Notification.PRIORITY_LOW
            }
            // Sound and vibration are added only on request, so routine refreshes of this notice
            // stay silent.
            if (needSound) {
                notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
                notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
            }

            // Nothing is posted unless PrefHelper's SERVICE_RUN key is set, though the
            // notification is built either way. Before M it is posted with the tag "tagNOTIFY".
            // Android keys notifications by tag plus id, so cancelling that one needs the same
            // tag.
            if (PrefHelper.instance.isSet(PrefHelper.Key.SERVICE_RUN)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(DEFAULT_REQUESTCODE, notification)
                } else {
                    NotificationManagerCompat.from(context).notify("tagNOTIFY", DEFAULT_REQUESTCODE, notification)
                }
            }
        }
    }

    /**
     * Builds the same notice as createDefaultNotification, after reading today's calls on the io
     * scheduler; the result is handled on the main thread. The summary can replace the counter
     * text. The SERVICE_RUN gate and the tag rule are the same as in the method above.
     */
    fun createDefaultNotificationFromCalls(needSound: Boolean) {

        var startTime = DateTime.now().withTimeAtStartOfDay().millis

        // Calls before startTime are filtered out again after the query. Sorting by timestamp -
        // startTime gives the same newest-first order as sorting by timestamp.
        CallLogUtil(context).getCallsCount(startTime, false, 1)
                .map { calls -> calls.filter { it.timestamp >= startTime } }
                .map { calls -> calls.sortedByDescending { it.timestamp - startTime } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ calls ->

                    AppLog.logger.info("Test_perfomance", " - NotifyUtil createDefaultNotification - SUBSCRIBER - Contact -CallLogUtil - getCallsCount - time - $startTime")

                    val intent = Intent(context, StartActivity::class.java)
                    val isUnlimited = ConfigUtil.instance.config?.hasAnyActiveSubscription() == true
                    val iconBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
                    val sentCount = MessagesUtil.util.countSentSms() + MessagesUtil.util.countSentMessenger()
                    val limit = ConfigUtil.instance.config?.smsInDay ?: 5

                    var text = when {
                        isUnlimited -> context.getString(R.string.default_notif, sentCount)
                        limit > sentCount -> context.getString(R.string.default_notif, sentCount).toString()
                        else -> context.getString(R.string.available_15proc)
                    }

                    // Если статистика за день готова, показываем её вместо счётчика
                    val stat = JournalSummarizer.summarize(context, CallEntryMapper.mapCalls(calls)!!, true)
                    // When the summary type is typeDayStat, its text replaces the counter, and a
                    // limited user also gets a line with available_15proc. Example: summary "3
                    // calls" for a limited user gives "3 calls \n " followed by available_15proc.
                    if (stat.first == EventLogger.typeDayStat) {
                        text = stat.second + ' ' + (if (!isUnlimited) "\n " + context.getString(R.string.available_15proc) else "")
                    }

                    if (PrefHelper.instance.openJournalByDefault) {
                        intent.putExtra(targetExtra, TARGET_JOURNAL)
                    } else {
                        intent.putExtra(targetExtra, TARGET_PATTERN)
                    }

                    val pendingIntent = PendingIntent.getActivity(context, DEFAULT_REQUESTCODE, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                    val pcId = context.getString(R.string.prefs_notifyChannel_id_othernotification)
                    val pcName = context.getString(R.string.prefs_notifyChannel_name_othernotification)
                    val pcDescril = context.getString(R.string.prefs_notifyChannel_name_othernotification_description)
                    val importance = PrefHelper.instance.notifPriorityOther
                    createNotificationChannel(pcId, pcName, pcDescril, importance)

                    val builder = NotificationCompat.Builder(context, pcId)
                    builder.setSmallIcon(R.mipmap.ic_app_icon)
                    builder.setContentTitle(context.getString(R.string.app_name))
                    builder.setContentText(text)
                    builder.setContentIntent(pendingIntent)
                    builder.setOngoing(true)
                    builder.priority = importance
                    builder.setWhen(0)

                    val style = NotificationCompat.BigTextStyle()
                    style.bigText(text)
                    builder.setStyle(style)
                    builder.setChannelId(pcId)

                    if (iconBitmap != null) {
                        builder.setLargeIcon(iconBitmap)
                    }

                    // For a limited user at or over the limit, the expanded view shows only
                    // available_15proc, even when the collapsed text carries the day summary.
                    if (!isUnlimited && sentCount >= limit) {
                        val limitText = context.getString(R.string.available_15proc)
                        val limitStyle = NotificationCompat.BigTextStyle()
                        limitStyle.bigText(limitText)
                        builder.setStyle(limitStyle)
                    }

                    val notification = builder.build()

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        notification.priority = Notification.PRIORITY_LOW
                    }
                    if (needSound) {
                        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
                        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
                    }

                    if (PrefHelper.instance.isSet(PrefHelper.Key.SERVICE_RUN)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            notificationManager.notify(DEFAULT_REQUESTCODE, notification)
                        } else {
                            NotificationManagerCompat.from(context).notify("tagNOTIFY", DEFAULT_REQUESTCODE, notification)
                        }
                    }

                }, { it.printStackTrace() })
    }

    /**
     * Entry point for the per-call SMS notice. It builds PendingIntents for accept, cancel, swipe,
     * pattern selection, block and send-now, posts the notice, and sets an alarm that fires after
     * smsAfterCallDelay according to sendSmsMethod.
     */
    fun createMessageNotification(message: SmsMessage2, requestFactory: String? = null, isError: Int? = null, avtoDelete: Boolean? = false) {

        AppLog.logger.info(TAG, "---- createAlarmNotification ----")
        AppLog.logger.info(TAG, "Create alarm notification")

        val sendTypePref = PrefHelper.instance.smsSendMode

        // Mode 6 skips the notification entirely: the message is sent at once, and neither alarm
        // nor notice is created.
        if (sendTypePref == 6) {
            AppLog.logger.info("testamo", " Msg id = " + message.uuid + "Push_id" + requestFactory + " Msg send = " + message.category)
            sendSmsImmediately(message)
            return
        }

        // Mode 4 becomes 3 only when requestFactory is non-null, and every other mode passes
        // through. Examples: (4, "x") gives 3, (4, null) gives 4, and (1, "x") gives 1.
        val sendTypeMeta = if (sendTypePref == 4 && requestFactory != null) 3 else sendTypePref
        val formWhatsApp = PrefHelper.instance.smsAfterCallDelay

        // The tag's hash is both the request-code base and the notification id. Every tagless
        // message uses 1234567 and so shares one id, and two messages with the same tag replace
        // each other's notice.
        val randCodeExtra =   (message.tag?.hashCode() ?: 1234567)

        // The accept PendingIntent is built first because it is passed into the cancel, swipe and
        // send-now builders and into buildMessageBroadcast for the block button.
        val pIntBroad_acceptLetter = MessageIntentFactory().buildPendingIntent(context, message, randCodeExtra, AlarmReceiver.actionSendAccept, requestFactory, avtoDelete)
        val pIntBroad_cancelLetter = MessageIntentFactory().buildPendingIntent(context, message, randCodeExtra, AlarmReceiver.actionCancel, requestFactory, avtoDelete, pIntBroad_acceptLetter)
        val pIntBroad_swipeLetter  = MessageIntentFactory().buildPendingIntent(context, message, randCodeExtra, AlarmReceiver.actionSwipe, requestFactory, avtoDelete, pIntBroad_acceptLetter)
        val pIntNotifySelect     = buildSelectPatternMessageIntent(message, randCodeExtra, isError)
        val pIntBroad_addToBlockList  = buildMessageBroadcast(message, randCodeExtra, AlarmReceiver.actionBlock, pIntBroad_acceptLetter, requestFactory)
        val pIntBroad_sendNow = MessageIntentFactory().buildPendingIntent(context, message, randCodeExtra, AlarmReceiver.actionSendNow, requestFactory, avtoDelete, pIntBroad_acceptLetter)


        val iconBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_sms)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_sms)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_sms_description)
        val importance = PrefHelper.instance.notifPrioritySms
        createNotificationChannel(pcId, pcName, pcDescril, importance)


        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.mipmap.ic_app_icon)

        // sendTypeMeta sets the title, the tap target and the second button together. 3 gives
        // confirm_sending, a tap that accepts and an accept button. 1 gives cancel_sending, a tap
        // that cancels, a cancel button and a send-now button. Any other value gives
        // select_template, with the tap and the button opening pattern selection.
        val title =     when(sendTypeMeta) {
                            3       ->  context.getString(R.string.confirm_sending)
                            1       ->  context.getString(R.string.cancel_sending)
                            else    ->  context.getString(R.string.select_template)
                        }

        builder.setContentTitle(title)
        builder.setContentText(context.getString(R.string.recepint, message.title))
        builder.setContentIntent(when(sendTypeMeta){
                                    3       -> pIntBroad_acceptLetter
                                    1       -> pIntBroad_cancelLetter
                                    else    -> pIntNotifySelect
                                })
        // Swiping the notice away fires the swipe PendingIntent, which the alarm below also fires
        // in every mode except 1.
        builder.setDeleteIntent(pIntBroad_swipeLetter)
        builder.setWhen(0)
        builder.setChannelId(pcId)

        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap)
        }

        // The block ("except") button is added first in every mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           builder.addAction(NotificationCompat.Action.Builder(R.drawable.ic_black_list,
                    context.getString(R.string.except), pIntBroad_addToBlockList).build())
        } else {
            builder.addAction(buildAction(R.drawable.ic_black_list,context.getString(R.string.except), pIntBroad_addToBlockList))
        }


                                if (sendTypeMeta == 3) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        builder.addAction(NotificationCompat.Action.Builder(R.drawable.ic_send_black,
                                                context.getString(R.string.accept), pIntBroad_acceptLetter).build())
                                    } else {
                                        builder.addAction(buildAction(R.drawable.ic_send_black,context.getString(R.string.accept), pIntBroad_acceptLetter))
                                    }
                                    AppLog.logger.info(TAG, " ACTION =  SenD mODE = 3")


                                } else if (sendTypeMeta == 1) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        builder.addAction(NotificationCompat.Action.Builder(R.drawable.ic_cancel_notification,
                                                context.getString(R.string.cancel), pIntBroad_cancelLetter).build())
                                    } else {
                                        builder.addAction(buildAction(R.drawable.ic_cancel_notification,context.getString(R.string.cancel), pIntBroad_cancelLetter))
                                    }

                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        builder.addAction(NotificationCompat.Action.Builder(R.drawable.ic_send_black,
                                                context.getString(R.string.select), pIntNotifySelect).build())


                                    } else {
                                        builder.addAction(buildAction(R.drawable.ic_send_black,context.getString(R.string.select), pIntNotifySelect))
                                    }
                                }



                                // Only mode 1 gets this extra button. It fires send-now under the
                                // accept label, next to the cancel button.
                                if (sendTypeMeta == 1) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        builder.addAction(NotificationCompat.Action.Builder(R.drawable.ic_send_black,
                                                context.getString(R.string.accept), pIntBroad_sendNow).build())
                                    } else {
                                        builder.addAction(buildAction(R.drawable.ic_send_black,context.getString(R.string.accept), pIntBroad_sendNow))
                                    }

                                }

        val notification = builder.build()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.priority = Notification.PRIORITY_MAX
        }
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE


        // This expression always equals randCodeExtra, because both come from tag?.hashCode() with
        // 1234567 as the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(message.tag?.hashCode() ?:  randCodeExtra, notification)
        } else {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.notify(message.tag?.hashCode() ?: randCodeExtra, notification)
        }


        // The alarm fires after smsAfterCallDelay milliseconds on the non-waking ELAPSED_REALTIME
        // clock: the accept PendingIntent in mode 1, the swipe one otherwise. Methods 0 and 1 run
        // identical code, using allow-while-idle from M. Method 2 never uses allow-while-idle,
        // method 3 uses inexact set, and any other value schedules nothing.
        when (PrefHelper.instance.sendSmsMethod) {

            0 -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager?.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (sendTypeMeta != 1) pIntBroad_swipeLetter else pIntBroad_acceptLetter)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager?.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (sendTypeMeta != 1) pIntBroad_swipeLetter else pIntBroad_acceptLetter)
                } else {
                    alarmManager?.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (sendTypeMeta != 1) pIntBroad_swipeLetter else pIntBroad_acceptLetter)
                }
            }

            1 -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager?.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (sendTypeMeta != 1) pIntBroad_swipeLetter else pIntBroad_acceptLetter)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager?.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (sendTypeMeta != 1) pIntBroad_swipeLetter else pIntBroad_acceptLetter)
                } else {
                    alarmManager?.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (sendTypeMeta != 1) pIntBroad_swipeLetter else pIntBroad_acceptLetter)
                }

            }

            2 -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager?.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (sendTypeMeta != 1) pIntBroad_swipeLetter else pIntBroad_acceptLetter)
                } else {
                    alarmManager?.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (sendTypeMeta != 1) pIntBroad_swipeLetter else pIntBroad_acceptLetter)
                }
            }

            3 -> {
                alarmManager?.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (sendTypeMeta != 1) pIntBroad_swipeLetter else pIntBroad_acceptLetter)
            }

        }

    }

    /**
     * Reports a send error for the given pattern type. Tapping and the select button open
     * StartActivity at TARGET_PATTERN, and a second button broadcasts actionStopPrompts. Any type
     * other than smsType gets the messenger icon and label. The id 69309 is also sent as
     * INTENT_CODE.
     */
    fun  createEmptyPatternsNotification(errorText: String?, type: Int) {

        AppLog.logger.info(TAG, " ---- createEmptyPatternsNotification ----")

        val snmIcon = if(PatternUtil.PatternType.smsType == type) BitmapFactory.decodeResource(context.resources, R.mipmap.ic_app_icon) else BitmapFactory.decodeResource(context.resources, R.drawable.ic_app_with_whatsapp)

        val intent = Intent(context,StartActivity::class.java)
        intent.putExtra(targetExtra, TARGET_PATTERN)

        val requestCode = 69309
        // This PendingIntent and pendingIntentselect below have the same request code and Intent,
        // so both resolve to one PendingIntent; the second call only adds FLAG_UPDATE_CURRENT.
        val pendingIntent = PendingIntent.getActivity(context,requestCode, intent, PendingIntent.FLAG_IMMUTABLE)

        val broadcastIntent = Intent(AlarmReceiver.actionStopPrompts)
        broadcastIntent.putExtra(AlarmReceiver.INTENT_CODE, requestCode)

        val pcId = context.getString(R.string.prefs_notifyChannel_id_othernotification)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_othernotification)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_othernotification_description)
        val importance = PrefHelper.instance.notifPriorityOther
        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val builder = NotificationCompat.Builder(context, pcId)
        // Auto-cancel is set on the builder here, instead of OR-ing FLAG_AUTO_CANCEL into the
        // built notification.
        builder.setAutoCancel(true)

        if(PatternUtil.PatternType.smsType == type) builder.setSmallIcon(R.mipmap.ic_app_icon) else builder.setSmallIcon(R.drawable.ic_app_with_whatsapp)

        val pattern_type = if(PatternUtil.PatternType.smsType == type) "SMS" else "WhatsApp"

        builder.setContentTitle(context.getString(R.string.error_send_title,pattern_type))
        // toString() turns a null errorText into "null" in the collapsed text, while the expanded
        // text shows "" for null.
        builder.setContentText(errorText.toString())
        builder.setContentIntent(pendingIntent)

        val style = NotificationCompat.BigTextStyle()
        style.bigText(errorText ?: "")
        builder.setStyle(style)

        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setWhen(0)


        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }


        val pendingIntentselect = PendingIntent.getActivity(context,requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(buildAction(R.drawable.ic_select_pattern,context.getString(R.string.select), pendingIntentselect))

        val disableTitle = context.getString(R.string.disable_prompts)
        val pendingIntentoff = PendingIntent.getBroadcast(context,requestCode, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(buildAction(R.drawable.ic_disable_promts,disableTitle, pendingIntentoff))


        val notification = builder.build()

        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
        val notificationCompat = NotificationManagerCompat.from(context)
        notificationCompat.notify(requestCode,notification)

    }

    /**
     * Posts a confirm notice for sending through the messenger. remoteId and confirmed are set on
     * the message before any PendingIntent is built from it. The send and Wb buttons fire their
     * own PendingIntents, and the tap fires the share one. No alarm is scheduled here.
     */
    fun createWhatsAppConfirmNotification(message: SmsMessage2, requestFactory: String? = null) {

        PrefHelper.instance.smsAfterCallDelay
        // The hash includes the current time in milliseconds, so each call gets a new notification
        // id and earlier confirm notices stay on screen.
        val randCodeExtra = (message.tag + "messenger2" + DateTime.now().millis.toString()).hashCode()
        message.remoteId = "whatsApp"
        message.confirmed = false

        val pIntBroad_sendMessiger = MessageIntentFactory().buildPendingIntent(context, message, randCodeExtra, AlarmReceiver.actionSendMessenger, requestFactory)
        val pIntBroad_sendMessigerWb = MessageIntentFactory().buildPendingIntent(context, message, randCodeExtra, AlarmReceiver.actionSendMessengerWb, requestFactory)
        val pIntentBroad_selectShare = MessageIntentFactory().buildPendingIntent(context, message, randCodeExtra, AlarmReceiver.actionSendMessengerContent, requestFactory)

        buildMessageBroadcast(message, randCodeExtra, AlarmReceiver.actionCancel, pIntentBroad_selectShare, "0")
        // Swipe-dismiss broadcasts actionSwipe with receiver "0", with the share PendingIntent
        // nested as extraPending.
        val pIntentDismiss = buildMessageBroadcast(message, randCodeExtra, AlarmReceiver.actionSwipe, pIntentBroad_selectShare, "0")

        val snmIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_app_with_whatsapp)
        val pcId = context.getString(R.string.prefs_notifyChannel_id_messenger)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_messenger)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_messenger_description)
        val importance = PrefHelper.instance.notifPriorityMessenger

        createNotificationChannel(pcId, pcName, pcDescril, importance)

        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(R.drawable.ic_app_with_whatsapp)
        builder.setContentTitle(context.getString(R.string.confirm_sending_whatsapp))
        builder.setContentText(context.getString(R.string.notify_left_to_send_file_content))
        builder.setContentIntent(pIntentBroad_selectShare)
        builder.setDeleteIntent(pIntentDismiss)
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setWhen(0)
        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        builder.addAction(buildAction(R.drawable.ic_send_black, context.getString(R.string.fragment_fast_send_msg_btn_send), pIntBroad_sendMessiger))
        builder.addAction(buildAction(R.drawable.ic_send_black, context.getString(R.string.notify_btn_whats_bus), pIntBroad_sendMessigerWb))

        val notification = builder.build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
        NotificationManagerCompat.from(context).notify(randCodeExtra, notification)
    }

    /**
     * Decides when continueCreateMessengerNotification runs. With the screen on, or when no screen
     * check applies, it runs at once. With the screen off, it posts the screen-on notice (if the
     * lock is on) or the unlock notice, then continues after five seconds on the main thread,
     * whatever the screen state is by then.
     */
    fun createMessengerNotification(message: SmsMessage2, isError: Int?, requestFactory: String? = null) {


        AppLog.logger.info(TAG, "---- Create messenger alarm notification ----")
        AppLog.logger.info("IntegrationFragment", " --- createMessengerNotification --- ")

        // Without requestFactory, the screen check applies only when
        // SendLimitChecker.isUserNotificationEnabled is true; otherwise the notice is built
        // immediately.
        if(requestFactory.isNullOrEmpty()) {

            if (SendLimitChecker.isUserNotificationEnabled) {

                       val isScreenOn = ScreenStateChecker.getScreenStatusWithLog(context).first

                        if (isScreenOn) continueCreateMessengerNotification(message, isError, requestFactory)
                        else {

                                  val isLockOn = ScreenStateChecker.getScreenLockStatus(context).first

                                 if(isLockOn) {
                                                    showScreenOnNotification(message.tag)

                                 } else showBatteryOrUnlock()


                                // Observable.timer emits once after five seconds on RxJava's
                                // computation scheduler, and observeOn moves the continuation to
                                // the main thread.
                                Observable.timer(5,TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                                                .subscribe({

                                                continueCreateMessengerNotification(message, isError, requestFactory)

                                                },{ it.printStackTrace() })

                                  }


            } else continueCreateMessengerNotification(message, isError, requestFactory)

        } else {

            // With requestFactory, the screen check applies only when there is an active
            // subscription and KEY_CHAT_AMO_STATE is set. Failing either condition builds the
            // notice at once.
            if(SendLimitChecker.hasActiveSubscription) {

                        if (PrefHelper.instance.getBoolean(PrefHelper.Key.KEY_CHAT_AMO_STATE)) {

                                val isScreenOn = ScreenStateChecker.getScreenStatusWithLog(context).first

                                if (isScreenOn)  continueCreateMessengerNotification(message, isError, requestFactory)

                                else {

                                        val isLockOn = ScreenStateChecker.getScreenLockStatus(context).first

                                    if(isLockOn)  {
                                                    showScreenOnNotification(message.tag)

                                                } else showBatteryOrUnlock()


                                    Observable.timer(5, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe({
                                                            continueCreateMessengerNotification(message, isError, requestFactory)

                                                    }, { it.printStackTrace() })


                                }

                            } else continueCreateMessengerNotification(message, isError, requestFactory)

                    } else continueCreateMessengerNotification(message, isError, requestFactory)

        }

    }


    /**
     * Builds and posts the messenger notice and schedules its alarm; in mode 6 it also starts
     * sending right away. isWhatsApp (defMessenger "1") selects icons, titles, remoteId, the share
     * intent and the sending path.
     */
    fun continueCreateMessengerNotification( message: SmsMessage2 , isError: Int?, requestFactory: String?) {


        val version  = Build.VERSION.SDK_INT

        AppLog.logger.info("IntegrationFragment", " --- contuneCreateMessengerNotification --- ")
        val isWhatsApp = PrefHelper.instance.defMessenger == "1"
        val formWhatsApp = PrefHelper.instance.smsAfterCallDelay
        // The id and request-code base is the hash of tag + "messenger"; a null tag hashes the
        // string "nullmessenger". There is no time part, so a repeat for the same tag replaces the
        // notice.
        val randCodeExtra = ((message.tag + "messenger").hashCode())
        message.remoteId = if (isWhatsApp) "whatsApp" else "viber"


        val pIntentExcept = MessageIntentFactory().buildPendingIntent(context, message, randCodeExtra, AlarmReceiver.actionBlock, requestFactory)
        val pIntBroad_sendMessiger   = MessageIntentFactory().buildPendingIntent(context, message, randCodeExtra, AlarmReceiver.actionSendMessenger, requestFactory)
        val pIntBroad_sendMessigerWb   = MessageIntentFactory().buildPendingIntent(context, message, randCodeExtra, AlarmReceiver.actionSendMessengerWb, requestFactory)

        // sendToMessengerInt 5 becomes 3 when requestFactory is non-null. 3 and 6 use the confirm
        // title, tap and send button, 5 adds a select button, and 1 changes which PendingIntent
        // the alarm fires.
        var defMegerInt = PrefHelper.instance.sendToMessengerInt
        if (defMegerInt == 5 && requestFactory != null) {
            defMegerInt = 3
        }


        // For a defMessenger other than "1", the share intent is built from
        // MessagesUtil.util.copyMessage(message), after subject and pendingText are blanked,
        // enabled is set to false and lastError is set to viberPackageName on that copy.
        val pIntentBroad_selectShare = if (isWhatsApp) {
            MessageIntentFactory().buildPendingIntent(context, message, randCodeExtra, AlarmReceiver.actionSendMessengerContent, requestFactory)
        } else {

            val messageVideoPointerAmo = MessagesUtil.util.copyMessage(message)

            messageVideoPointerAmo.subject = ""
            messageVideoPointerAmo.pendingText = ""
            messageVideoPointerAmo.enabled = false
            messageVideoPointerAmo.lastError = SendMessengerUtils.viberPackageName

            MessageIntentFactory().buildPendingIntent(context, messageVideoPointerAmo, randCodeExtra, AlarmReceiver.actionSendMessengerContent, requestFactory)
        }


        buildMessageBroadcast(message, randCodeExtra, AlarmReceiver.actionCancel, pIntentBroad_selectShare, "0")
        val pIntentDismiss = buildMessageBroadcast(message, randCodeExtra, AlarmReceiver.actionSwipe, pIntentBroad_selectShare, "0")

        // Uses the whatsAppType pattern type with request code randCodeExtra. As
        // buildSelectPatternMessageIntent sets no update flag, a repeat for the same tag reuses
        // the first extras.
        val pIntNotifySelect = buildSelectPatternMessageIntent(message, randCodeExtra, isError, PatternUtil.PatternType.whatsAppType)


        val snmIcon = if (isWhatsApp) BitmapFactory.decodeResource(context.resources, R.drawable.ic_app_with_whatsapp)
                      else  BitmapFactory.decodeResource(context.resources, R.drawable.ic_viber)

        val pcId = context.getString(R.string.prefs_notifyChannel_id_messenger)
        val pcName = context.getString(R.string.prefs_notifyChannel_name_messenger)
        val pcDescril = context.getString(R.string.prefs_notifyChannel_name_messenger_description)
        val importance = PrefHelper.instance.notifPriorityMessenger

        createNotificationChannel(pcId, pcName, pcDescril, importance)


        val builder = NotificationCompat.Builder(context, pcId)
        builder.setSmallIcon(if (!isWhatsApp) R.drawable.ic_viber else R.drawable.ic_app_with_whatsapp)

        val title =     if(isWhatsApp) {
                            if (defMegerInt == 3 || defMegerInt == 6) context.getString(R.string.confirm_sending_whatsapp) else context.getString(R.string.select_pattern_whatsapp)
                        } else {
                            if (defMegerInt == 3 || defMegerInt == 6) context.getString(R.string.confirm_sending_viber) else context.getString(R.string.select_pattern_viber)
                        }

        builder.setContentTitle(title)

        builder.setContentText(context.getString(R.string.recepint, message.title))
        // In modes 3 and 6 a tap fires the share intent; in every other mode it opens pattern
        // selection.
        builder.setContentIntent(
                if (defMegerInt == 3 || defMegerInt == 6) pIntentBroad_selectShare else pIntNotifySelect
        )

        builder.setDeleteIntent(pIntentDismiss)
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setWhen(0)
        if (snmIcon != null) {
            builder.setLargeIcon(snmIcon)
        }

        builder.addAction(buildAction(R.drawable.ic_black_list, context.getString(R.string.except), pIntentExcept))

        // Inside this branch the inner mode test is always true, so sendTitle is
        // confirm_sending_whatsapp or confirm_sending_viber.
        if (defMegerInt == 3 || defMegerInt == 6) {
            val sendTitle = if (isWhatsApp) {
                if (defMegerInt == 3 || defMegerInt == 6) context.getString(R.string.confirm_sending_whatsapp) else context.getString(R.string.select_pattern_whatsapp)
            } else {
                if (defMegerInt == 3 || defMegerInt == 6) context.getString(R.string.confirm_sending_viber) else context.getString(R.string.select_pattern_viber)
            }
            builder.addAction(buildAction(R.drawable.ic_send_black, sendTitle, pIntBroad_sendMessiger))
        } else if (defMegerInt == 5) {
            builder.addAction(buildAction(R.drawable.ic_send_black, context.getString(R.string.select), pIntNotifySelect))
        }

        // The Wb button is added in every mode, after the block button and the optional send or
        // select button.
        builder.addAction(buildAction(R.drawable.ic_send_black, context.getString(R.string.notify_btn_whats_bus), pIntBroad_sendMessigerWb))

        val notification = builder.build()

        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE


        val notificationCompat = NotificationManagerCompat.from(context)
        notificationCompat.notify(randCodeExtra, notification)



        // ------------------------------------------- Start Budilnik -------------------------------------
        var method = PrefHelper.instance.sendSmsMethod


        // The alarm fires after smsAfterCallDelay on ELAPSED_REALTIME: the share PendingIntent in
        // mode 1, the dismiss one otherwise. Method 0 uses the best available API. Method 1
        // schedules only from M and method 2 only from KITKAT, so older devices get no alarm for
        // those. Method 3 uses inexact set, and other values set none.
        when (method) {

            0 -> {

                if (version >= Build.VERSION_CODES.M) {

                    alarmManager?.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (defMegerInt != 1) pIntentDismiss else pIntentBroad_selectShare)

                } else if (version >= Build.VERSION_CODES.KITKAT) {

                    alarmManager?.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (defMegerInt != 1) pIntentDismiss else pIntentBroad_selectShare)

                } else  {

                    alarmManager?.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (defMegerInt != 1) pIntentDismiss else pIntentBroad_selectShare)
                }

            }

            1 -> {

                if (version >= Build.VERSION_CODES.M) {
                    alarmManager?.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (defMegerInt != 1) pIntentDismiss else pIntentBroad_selectShare)
                }

            }

            2 -> {

                if (version >= Build.VERSION_CODES.KITKAT) {
                    alarmManager?.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (defMegerInt != 1) pIntentDismiss else pIntentBroad_selectShare)
                }
            }

            3 -> {

                alarmManager?.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + formWhatsApp, if (defMegerInt != 1) pIntentDismiss else pIntentBroad_selectShare)

            }

        }




        // --------------------------------------- Conctrol Messenger on otpr --------------------------------------

        if(isWhatsApp && defMegerInt == 6){

            // In mode 6 with defMessenger "1", sending starts right away. An empty or null
            // lastError is first filled with the package name returned by getMessengerPackageName.
            if (message.lastError.isNullOrEmpty()) {
                AppLog.logger.info("TestUmniik", " - Установка пакета васапного - ")
                message.lastError = SendMessengerUtils(context).getMessengerPackageName()
            }


            // Without requestFactory, the message is sent through sendByMessageType with
            // typeIntegra. With it, the message is marked visible and synced, sequenceTag is set,
            // the category is adjusted, KEY_WHATS_COUNT_SEND_AMO is incremented, and sendMessage
            // is called.
            if (requestFactory.isNullOrEmpty()) {

                SendMessengerUtils(context).sendByMessageType(message, SendMessengerUtils.typeIntegra)

            } else {

                    var clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The clipboard receives requestFactory followed by "amosms" before the
                    // message is sent, replacing whatever the primary clip held.
                    clipboard.setPrimaryClip(ClipData.newPlainText("text",  requestFactory + "amosms"))

                    message.visible = true
                    message.synced = true
                    message.sequenceTag = requestFactory ?: ""

                    // With an active subscription, the category goes through appendZeroWidthSpace;
                    // without one, every U+200B is removed. category!! throws if the category is
                    // null.
                    if(SendLimitChecker.hasActiveSubscription) {
                        message.category = SendLimitChecker.appendZeroWidthSpace(message.category!!)
                    } else {
                        message.category = message.category!!.replace("\u200b","")
                    }

                    PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_AMO)
                    SendMessengerUtils(context).sendMessage(message)

            }


        } else if (!isWhatsApp && defMegerInt == 6 &&  (message.tag) != null) {

            // For a defMessenger other than "1" in mode 6 with a non-null tag, lastError becomes
            // viberPackageName. Messages already synced or visible use typeViberAmo, and the
            // others use typeIntegra.
            message.lastError = SendMessengerUtils.viberPackageName

            if(message.synced or message.visible) SendMessengerUtils(context).sendByMessageType(message, SendMessengerUtils.typeViberAmo)

             else SendMessengerUtils(context).sendByMessageType(message, SendMessengerUtils.typeIntegra)


        }

    }

    /**
     * These one-line functions forward to the methods above with the same arguments; several names
     * share one target.
     */
    fun showNotification(sTextContent: String, sTextTitle: String? = null) = createNotiWhithText(sTextContent, sTextTitle)
    fun showNotification(title: String, text: String, pendingIntent: PendingIntent) = showOneSignalNotification(title, text, pendingIntent)
    /**
     * Both this alias and the next pass no title, so createNotiWhithText uses app_name.
     */
    fun showTextNotification(sTextContent: String) = createNotiWhithText(sTextContent)
    fun showMessageNotification(sTextContent: String) = createNotiWhithText(sTextContent)
    fun showMessageNotification(message: SmsMessage2, requestFactory: String? = null, isError: Int? = null, avtoDelete: Boolean? = false) = createMessageNotification(message, requestFactory, isError, avtoDelete)
    fun showMessageNotificationSimple(message: SmsMessage2) = createMessageNotification(message)
    fun showMessengerNotification(message: SmsMessage2, isError: Int?, requestFactory: String? = null) = createMessengerNotification(message, isError, requestFactory)
    fun showWhatsAppNotification(message: SmsMessage2) = createWhatsAppConfirmNotification(message)
    fun showMessengerPremiumNotification(sTextContent: String, sTextTitle: String? = null, isWhatsApp: Boolean = false) = createNotiTargetBillint(sTextContent, sTextTitle, isWhatsApp)
    fun showPremiumNotification(state: Int) = createAppPremiumNotification(state)
    /**
     * Arguments are passed by position: count goes in as iCountAll, spam as iCountSend, category
     * as patternName, simNumber as state and callUuids as araCallId. The sibling
     * showSendSmsProgressNotification forwards to createWorkmanRetryNotification instead.
     */
    fun showSendSmsRetryNotification(count: Int?, spam: Int?, category: String?, simNumber: String?, callUuids: Array<String>?) = createWorkmanSendingNotification(count, spam, category, simNumber, callUuids)
    fun showSendNotification(iCountAll: Int?, iCountSend: Int?, patternName: String?, state: String?, araCallId: Array<String>?) = createWorkmanSendingNotification(iCountAll, iCountSend, patternName, state, araCallId)
    fun showSendSmsProgressNotification(iCountAll: Int?, iCountSend: Int?, patternName: String?, state: String?, araIdMessage: Array<String>?) = createWorkmanRetryNotification(iCountAll, iCountSend, patternName, state, araIdMessage)
    fun showPlannerProgressNotification(iCountAll: Int?, iCountSend: Int?, patternName: String?, state: String?, araCallId: Array<String>?) = createWorkmanSendingNotification(iCountAll, iCountSend, patternName, state, araCallId)
    fun showPlannerProgress(iCountAll: Int?, iCountSend: Int?, patternName: String?, state: String?, araCallId: Array<String>?) = createWorkmanSendingNotification(iCountAll, iCountSend, patternName, state, araCallId)
    fun showPlannedSelectNotification(iCountAll: Int?, araCallId: Array<String>?) = createWorkmanSelectPatternNotification(iCountAll, araCallId)
    fun showAlarmNotification(iCountAll: Int?, araCallId: Array<String>?) = createWorkmanConfirmNotification(iCountAll, araCallId)
    fun showPushCallNotification(record: PhoneRecord?) = createPushCallNotification(record)
    fun showDefaultNotification(needSound: Boolean = false) = createDefaultNotification(needSound)
    fun showDayStatNotification() = createDayStatNotification()
    fun showUpdateNotification(versionName: String?, changeLog: String?) = createUpdateNotification(versionName, changeLog)
    fun showWebSearchNotification(item: CallLogItem) = createWebSearchNotification(item)
    /**
     * These four aliases all post the same showBatteryOrUnlock notice under id 505544.
     */
    fun showScreenOffNotification() = showBatteryOrUnlock()
    fun showScreenLockedNotification() = showBatteryOrUnlock()
    fun showWakeNotification() = showBatteryOrUnlock()
    fun notifyScreenOff() = showBatteryOrUnlock()

    /**
     * Extra names and codes used by the PendingIntents in this class. targetExtra is the extra
     * name under which a TARGET_* value, or targetChat, is put on StartActivity intents, and
     * CLEAR_NOTY carries a notification id beside it.
     */
    companion object {
        val TAG = " -- NotificationUtil -- "
        // The request code and the notification id of the ongoing default notice; before M that
        // notice also carries the tag "tagNOTIFY".
        val DEFAULT_REQUESTCODE = 89098
        // Used as the notification id by both showOneSignalNotification and
        // createNewMessageNotification, so they replace each other.
        val NEW_MESSAGE_REQ_CODE = 69399
        // The push-call notification id, the INTENT_CODE in buildCallCancelIntent, and the base of
        // that method's request code.
        val PUSH_CALL_REQ_CODE = 77777
        val targetExtra = "target"
        val TARGET_SETTINGS = "settings"
        val TARGET_HISTORY = "history"
        val TARGET_PATTERN = "pattern"
        val TARGET_BILLING = "billing"
        val targetChat = "chat"
        val TARGET_JOURNAL = "journal"
        val CLEAR_NOTY = "clear_noty"
        val TARGET_PUSH_CALL = "push_call"
        val TARGET_OPEN_CHAT_MSGS = "open_chat_msgs"
        // Second names for values declared above; each holds the same value, so either name can be
        // used.
        val pushCallReqCode = PUSH_CALL_REQ_CODE
        val newMessageReqCode = NEW_MESSAGE_REQ_CODE
        val targetExtraKey = targetExtra
        val TARGET_EXTRA_KEY = targetExtra
        val targetJournal = TARGET_JOURNAL
        val clearNotyExtra = CLEAR_NOTY
        val targetOpenChatMsgs = TARGET_OPEN_CHAT_MSGS
        val TARGET_OPEN_CHATMSGS = TARGET_OPEN_CHAT_MSGS
        val TARGET_CHAT = targetChat
    }

}
