/*
 * Gates incoming push data and messenger messages through RxJava chains, then either defers work
 * to WorkManager or sends right away. schedulePushWork checks the subscription and the chat
 * preference on the io scheduler. A push that passes is packed into WorkManager Data and enqueued
 * as a delayed WorkManagerCheckMessenger job timed to the next integration alarm. A push that
 * fails is reported to the server five seconds later through scheduleSend. sendAmoMessage gates a
 * message on blacklist, subscription and integration flag, posts status "3" with a reason for a
 * rejected message that has an id, and otherwise hands a filled SmsMessage2 to SendMessengerUtils
 * on the main thread; the nested objects are the consumers, predicate and mapper those chains
 * share.
 */
package com.syvarix.syvarix.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.HistoryPushAdapter
import com.syvarix.syvarix.model.PushMessage
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.service.OneSignalPush
import com.syvarix.syvarix.service.SendMessengerUtils
import com.syvarix.syvarix.service.WorkManagerCheckMessenger
import com.syvarix.syvarix.service.WorkManagerKey
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.Pair
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.longToast
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * The only state is the Context, used for string resources, WorkManager, toasts and
 * SendMessengerUtils.
 */
class OneSignalUtils(val context: Context) {

    /**
     * Reports a rejected push: after a 5-second timer the result is observed on the main thread,
     * and sendCheckWhats gets the number, flag, error text and id; a null number sends nothing,
     * and timer errors go to ScheduleSendErrorHandler.
     */
    private fun scheduleSend(message: PushMessage, showSnack: Boolean, state: String, onesignalid: String?) {
        Observable.timer(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                                    message.number?.let {
                                        ApiClient.getInstance().sendCheckWhats(it, showSnack, state, onesignalid)
                                    }
                }, ScheduleSendErrorHandler)
    }

    /**
     * Проверяет подписку и состояние чата, затем через [WorkManager] планирует проверку и отправку сообщения
     * - [pushData] данные пуша
     */
    fun schedulePushWork(pushData: PushMessage) {
        /*
         * проверяем не в конец подписки или нет.
         */
        Observable.fromCallable { pushData.number }
                .filter({
                    // Runs on the io scheduler because of the subscribeOn below; a null
                    // pushData.number makes RxJava 2's fromCallable signal a NullPointerException,
                    // so neither filter runs and CheckWhatsAppErrorHandler receives it; without an
                    // active subscription the push is dropped after scheduling a not-subscribed
                    // report with an empty id.
                    val isSub = SendLimitChecker.hasActiveSubscription()
                    if (!isSub) {
                        val error: String = context.getString(R.string.errors_one_signal_chats_incpush_not_sub)
                        scheduleSend(pushData, showSnack = false, state = error, onesignalid = "")
                    }
                    isSub
                })
                .filter({
                    // Sees only pushes that passed the subscription filter, so a push yields at
                    // most one error report; KEY_CHAT_AMO_STATE off drops it with the chat-off
                    // reason.
                    val isChatAmoEnabled = PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_CHAT_AMO_STATE)
                    if (!isChatAmoEnabled) {
                        val error: String = context.getString(R.string.errors_one_signal_chats_incpush_chat_of)
                        scheduleSend(pushData, showSnack = false, state = error, onesignalid = "")
                    }
                    isChatAmoEnabled
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // Worker input under the KEY_PUSHDATA_ keys: a null pushId is stored as -5,
                    // and a null messenger type or text as an empty string.
                    val checkDouble: Data = Data.Builder()
                            .putInt(OneSignalKey.KEY_PUSHDATA_PUSH_ID.name, pushData.pushId ?: -5)
                            .putString(OneSignalKey.KEY_PUSHDATA_NUMBER.name, it)
                            .putString(OneSignalKey.KEY_PUSHDATA_MESSENGER_TYPE.name, pushData.messengerType
                                    ?: "")
                            .putString(OneSignalKey.KEY_PUSHDATA_TEXT.name, pushData.messengerText
                                    ?: "")// TODO ОГРАНИЧИТЬ СООБЩЕНИЕ ДО, например 5000
                            .build()

                    Log.i("WorkManagerForSms" + "_" + "OneS", "Запуск OneSignal Work")

	                   /*
	                    *   Функционал запуска обработкика сообщений в нужное время.
	                    *   ---------------
	                    *   - Берем дату последнего запуска алсрма.
	                    */

                    val sDateTimeLastTime = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_LAST_TIME_ALARM_B) ?: "10000"

                    // t1 is the epoch-ms time of the next integration alarm, t3 is now, and t2 =
                    // t1 - t3 is the delay passed to setInitialDelay; e.g. alarm at 12:00:30 and
                    // now 12:00:00 gives t2 = 30000 ms.
                    var t1 = AlarmTimeCalculator.nextIntegrationAlarmTime()
                    var t3 = DateTime.now().millis

                    var t2 = t1 - t3

                    // These formatted strings feed only the TestDateWork log below;
                    // sDateTimeLastTime is used nowhere else, and its "10000" default lets toLong
                    // succeed when the preference is unset.
                    var st = DateTimeFormat.forPattern("HH:mm:ss")
                    var sDateTimeLastTime_f = st.print(t3)
                    var sDateTimeLastTime_f_lt = st.print(sDateTimeLastTime.toLong())
                    var sDateTimesTime1_f = st.print(t1)
                    var sDateTimesTime2_f = st.print(t2)

                    AppLog.e("TestDateWork","\n"+
                            " ------------------\n"+
                            "" +
                            " - Date Now          = $sDateTimeLastTime_f - \n"+
                            " - sDateTimeLastTime = $sDateTimeLastTime_f_lt - \n"+
                            ""+
                            " - sDateTimesTime1   = $sDateTimesTime1_f \n"+
                            " - sDateTimesTime2   = $sDateTimesTime2_f \n"+
                            " - open in sec       = $t2 \n"+
                            ""+

                            " ------------------")

                       // One-shot job for WorkManagerCheckMessenger carrying checkDouble, tagged
                       // TAG_WORK_CHECK_MSNGR_WHTSAPP_API and held back by t2 so it starts at the
                       // alarm time t1.
                       @SuppressLint("RestrictedApi")
                    val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(WorkManagerCheckMessenger::class.java)
                                    .setInputData(checkDouble)
                                    .addTag(WorkManagerKey.TAG_WORK_CHECK_MSNGR_WHTSAPP_API.name)
                                    // задержка до следующего срабатывания
                                    .setInitialDelay(t2, TimeUnit.MILLISECONDS)
                                    .build()

                    // Plain enqueue with no unique work name, so every push that passes the
                    // filters adds its own job.
                    WorkManager.getInstance(context).enqueue(request)

                   /*
                    * Лог
                    */
                   pushData.pushId?.let{
	                   // Saves the push id with its scheduled time t1 only when pushId is
	                   // non-null, so the -5 placeholder in the worker Data is never recorded; the
	                   // Boolean result is only logged.
	                   OneSignalCheckDubleUtils.getInstance().saveAmoPush(it.toString(), t1).subscribe(PushScheduledLogger, SaveAmoPushErrorHandler)
                   }

                }, CheckWhatsAppErrorHandler)
    }

    /**
     * Отправка сообщения по нотификации
     * - [amoSms] данные сообщения
     */
    fun sendToMessenger(amoSms: MessengerMessage) = sendAmoMessage(amoSms)

    /**
     * Gate chain for one message: blacklist, then subscription, then the integration flag. Each
     * rejection drops the message and, if it has an id, posts status "3" with a reason after 5
     * seconds; a message that passes is sent through SendMessengerUtils on the main thread.
     * sendToMessenger delegates here.
     */
    fun sendAmoMessage(amoSms: MessengerMessage) {
        // zip pairs the message with the blacklist verdict; just emits once, so at most one pair
        // flows on; a null number is checked as an empty string.
        Observable.just(amoSms)
                .zipWith(BlackListUtil.getInstance().isNumberNotInBlackList(amoSms.number
                        ?: ""), BiFunction<MessengerMessage, Boolean, Pair<Boolean, MessengerMessage>> { amoSmsIt, notInBlackList ->
                    if (!notInBlackList) {
                        // A blacklisted number causes two side effects inside the zip combiner: a
                        // delayed status "3" with the ignore-list reason, sent from the timer's
                        // default scheduler since there is no observeOn, and an immediate
                        // TYPE_ERROR history entry keyed by id.toString(), which gives "null" for
                        // a null id.
                        Observable.timer(5L, TimeUnit.SECONDS)
                                .subscribe({
                                    amoSms.id?.let {
                                        val error: String = context.getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist)
                                        ApiClient.getInstance().sendStatus2(it.toString(), "3", error)
                                    }
                                }, SendAmoTimerErrorHandler)
                        /**  TODO - Убрать null **/
                        val error: String = context?.getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist)
                                ?: "Ошибка отправки, номер в игнор списке."
                        OneSignalCheckDubleUtils.getInstance().addStatusHistory(amoSmsIt.id.toString(), DateTime.now().millis, error, HistoryPushAdapter.TYPE_ERROR).subscribe(OneSignalPushScheduledLogger, AddStatusHistoryErrorHandler)
                    }
                    // The pair carries the verdict downstream: FirstTruePredicate drops
                    // blacklisted messages and SecondValueMapper unwraps the message.
                    Pair(notInBlackList, amoSmsIt)
                })
                .filter(FirstTruePredicate) // Определим что номер уж не в блоклисте!
                .map(SecondValueMapper)
                .filter({
                    // Same subscription gate as the push path, but the rejection is reported
                    // through sendStatus2 with the message id and is skipped when the id is null.
                    val isSub = SendLimitChecker.hasActiveSubscription()
                    if (!isSub) {
                        Observable.timer(5, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    amoSms.id?.let {
                                        val error: String = context.getString(R.string.errors_one_signal_chats_incpush_not_sub)
                                        ApiClient.getInstance().sendStatus2(it.toString(), "3", error)
                                    }
                                }, NotSubErrorHandler)
                    }
                    isSub
                })
                .filter({
                    // Общий флаг интеграции
                    val isIntegration = PrefHelper.getInstance().getBoolean(PrefHelper.Key.INTEGRATION)
                    // When the general integration flag is off, the chat-off reason is reported;
                    // the toast is shown only while KEY_CHAT_AMO_STATE is on, and it runs through
                    // runOnUiThread because this filter runs on the io scheduler.
                    if (!isIntegration) {
                        Observable.timer(5, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    amoSms.id?.let {
                                        val error: String = context.getString(R.string.errors_one_signal_chats_incpush_chat_of)
                                        ApiClient.getInstance().sendStatus2(it.toString(), "3", error)
                                    }
                                }, SendAmoMessageErrorHandler)
                        if (PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_CHAT_AMO_STATE))
                            context.runOnUiThread(ShowNotSentToast)
                    }
                    isIntegration
                })
                    .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mAmoSms ->

                    val data: Data = toWorkData(amoSms)
                    AppLog.e("WorkManagerForSms_OneS", "Запуск OneSignal Work")
                    // SmsMessage2 fields carry integration data here: simIndex holds the outbox
                    // type, sequenceTag the message id as a string, tag the number and category
                    // the text.
                    val smsMessage = SmsMessage2()
                    smsMessage.simIndex = MessagesUtil.MessageTypes.MESSAGE_TYPE_OUTBOX
                    smsMessage.synced = true
                    smsMessage.visible = true
                    smsMessage.sequenceTag = mAmoSms.id.toString()
                    smsMessage.tag = mAmoSms.number
                    smsMessage.category = mAmoSms.text // сохранинем текст из амо в категорию

                    smsMessage.simIndex = MessagesUtil.MessageTypes.MESSAGE_TYPE_OUTBOX

                    // delivered records whether an integration send is allowed at the moment this
                    // runs on the main thread.
                    smsMessage.delivered = SendLimitChecker.isIntegrationSendAllowed()
                    smsMessage.archived = false

                    // A null messenger type skips this block; otherwise attempts holds the type as
                    // a number. A non-numeric type throws NumberFormatException inside onNext,
                    // which RxJava 2 routes to SmsFromAmoErrorHandler, so nothing is sent. Types
                    // "1", "2" and "3" put the WhatsApp, WhatsApp Business or Viber package in
                    // lastError and name in remoteId; any other number leaves both unset.
                    mAmoSms?.messengerType?.let { type ->

                        smsMessage.attempts = Integer.parseInt(type)
                        when (type) {
                            "1" -> { smsMessage.lastError = SendMessengerUtils.whatsAppPackage; smsMessage.remoteId = SendMessengerUtils.whatsAppName }
                            "2" -> { smsMessage.lastError = SendMessengerUtils.whatsAppBusinessPackage; smsMessage.remoteId = SendMessengerUtils.whatsAppBusinessName }
                            "3" -> { smsMessage.lastError = SendMessengerUtils.viberPackage; smsMessage.remoteId = SendMessengerUtils.viberName }
                        }
                    }

                    // typeIntegra marks this send as coming from the integration path.
                    SendMessengerUtils(context).sendMessage(smsMessage, SendMessengerUtils.typeIntegra)

                }, SmsFromAmoErrorHandler)
    }

    /**
     * Создаем MessengerMessage из данных
     * - [inputData]
     */
    fun amoSmsFromData(inputData: Data): MessengerMessage {
        // Reverse of toWorkData: a missing id reads as -5 and missing strings read as empty, so a
        // null number written by toWorkData comes back as an empty string.
        val amoSms = MessengerMessage()
        /*
         * extract data
         */
        amoSms.id = inputData.getInt(OneSignalKey.KEY_AMOSMS_ID.name, -5)
        amoSms.number = inputData.getString(OneSignalKey.KEY_AMOSMS_NUMBER.name) ?: ""
        amoSms.text = inputData.getString(OneSignalKey.KEY_AMOSMS_TEXT.name) ?: ""
        amoSms.messengerType = inputData.getString(OneSignalKey.KEY_AMOSMS_MESSENGER_TYPE.name) ?: ""
        return amoSms
    }

    /**
     * Создаем WorkData
     */
    fun toWorkData(amoSms: MessengerMessage): Data {
        // A null id is stored as -5, matching the default amoSmsFromData reads; the strings are
        // stored as given, including null.
        return Data.Builder()
                .putInt(OneSignalKey.KEY_AMOSMS_ID.name, amoSms.id?:-5)
                .putString(OneSignalKey.KEY_AMOSMS_NUMBER.name, amoSms.number)
                .putString(OneSignalKey.KEY_AMOSMS_TEXT.name, amoSms.text)
                .putString(OneSignalKey.KEY_AMOSMS_MESSENGER_TYPE.name, amoSms.messengerType)
                .build()
    }

    // =====================================================================================================================================================================
    // --------------------------------- ErrorHandler ------------------------------------------------------------------------------------------------------------------
    internal object SendAmoMessageErrorHandler: Consumer<Throwable> {

        /**
         * Consumer for the integration-off status timer; prints the stack trace and logs to
         * Firebase under the plain TAG.
         */
        @Throws(Exception::class)
        override fun accept(error: Throwable) {
            error.printStackTrace()
            AppLogger.logToFirebase(OneSignalUtils.TAG, error)
        }
    }

    internal object NotSubErrorHandler: Consumer<Throwable> {

        /**
         * Consumer for the not-subscribed status timer in sendAmoMessage, logged under the plain
         * TAG.
         */
        @Throws(Exception::class)
        override fun accept(error: Throwable) {
            error.printStackTrace()
            AppLogger.logToFirebase(OneSignalUtils.TAG, error)
        }
    }

    internal object SmsFromAmoErrorHandler: Consumer<Throwable> {

        /**
         * Final error consumer of the sendAmoMessage chain, including exceptions thrown while
         * building or sending the message; logged under TAG plus ".smsFromAmoCRM".
         */
        @Throws(Exception::class)
        override fun accept(error: Throwable?) {
            if (error != null) {
                error.printStackTrace()
            }
            AppLogger.logToFirebase(OneSignalUtils.TAG + ".smsFromAmoCRM", error!!)
        }
    }

    internal object SendAmoTimerErrorHandler: Consumer<Throwable> {

        /**
         * Consumer for the blacklist status timer, logged under the plain TAG.
         */
        @Throws(Exception::class)
        override fun accept(error: Throwable) {
            error.printStackTrace()
            AppLogger.logToFirebase(OneSignalUtils.TAG, error)
        }
    }

    internal object CheckWhatsAppErrorHandler: Consumer<Throwable> {

        /**
         * Final error consumer of the schedulePushWork chain, including a null number or a failure
         * while building or enqueuing the job; logged under TAG plus ".checkWhtp".
         */
        @Throws(Exception::class)
        override fun accept(error: Throwable?) {
            if (error != null) {
                error.printStackTrace()
            }
            AppLogger.logToFirebase(OneSignalUtils.TAG + ".checkWhtp", error!!)
        }
    }

    internal object SaveAmoPushErrorHandler: Consumer<Throwable> {

        /**
         * Consumer for saveAmoPush failures; the tag suffix is appended with no separator.
         */
        @Throws(Exception::class)
        override fun accept(error: Throwable) {
            error.printStackTrace()
            AppLogger.logToFirebase(OneSignalUtils.TAG + "saveAmoPush", error)
        }
    }

    internal object PushScheduledLogger: Consumer<Boolean> {

        /**
         * Ignores the Boolean from saveAmoPush and only logs that the push time was scheduled.
         */
        @Throws(Exception::class)
        override fun accept(isSubscribed: Boolean?) {
            AppLog.e(OneSignalUtils.TAG, " - пуш время планирования - ")
        }
    }

    internal object OneSignalPushScheduledLogger: Consumer<Boolean> {

        /**
         * Same log line as PushScheduledLogger, but used for addStatusHistory results and tagged
         * with OneSignalPush.TAG.
         */
        @Throws(Exception::class)
        override fun accept(isSubscribed: Boolean?) {
            AppLog.e(OneSignalPush.TAG, " - пуш время планирования - ")
        }
    }

    internal object AddStatusHistoryErrorHandler: Consumer<Throwable> {

        /**
         * Logs history-write failures under OneSignalPush.TAG plus "_addStatusHistory".
         */
        @Throws(Exception::class)
        override fun accept(error: Throwable) {
            error.printStackTrace()
            AppLogger.logToFirebase(OneSignalPush.TAG + "_addStatusHistory", error)
        }
    }

    internal object ScheduleSendErrorHandler: Consumer<Throwable> {

        /**
         * Consumer for the scheduleSend timer, logged under the plain TAG.
         */
        @Throws(Exception::class)
        override fun accept(error: Throwable) {
            error.printStackTrace()
            AppLogger.logToFirebase(OneSignalUtils.TAG, error)
        }
    }

    internal object ShowNotSentToast: Function1<Context, Unit> {

        /**
         * Passed to anko's runOnUiThread, which calls it with the Context as receiver; shows the
         * enable-integration message as a long toast.
         */
        override operator fun invoke(context: Context) {
            val text = context.getString(R.string.msg_not_sended_need_on_integration_menu_settings) ?: "Сообщение не отправлено. Включите ИНТЕГРАЦИЮ: меню -> настройка - интеграция."
            context.longToast(text)
        }
    }

    internal object FirstTruePredicate: Predicate<Pair<Boolean, MessengerMessage>> {

        /**
         * True only when the number is not in the blacklist.
         */
        override fun test(it: Pair<Boolean, MessengerMessage>): Boolean {
            return it.first
        }
    }

    internal object SecondValueMapper: Function<Pair<Boolean, MessengerMessage>, MessengerMessage> {

        /**
         * Unwraps the message once the blacklist verdict has been used.
         */
        override fun apply(it: Pair<Boolean, MessengerMessage>): MessengerMessage {
            return it.second
        }
    }

    companion object {
        /**
         * Base tag for the logs above; getTag exposes it outside the class.
         */
        private val TAG = "OneSignalUtils"
        fun getTag(): String {
            return TAG
        }
    }
}
