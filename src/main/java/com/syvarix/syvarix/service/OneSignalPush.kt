/*
 * Receives OneSignal pushes, parses their additional data into a PushMessage, and acts on both the
 * embedded sms message and the push type. An embedded message is first saved as a MessengerRecord,
 * either at once or only when it was not sent recently. proseccAmoSms then checks the optional
 * secret code and routes special-prefix texts to their own senders, leaving the rest to
 * sendAmoSms. sendAmoSms runs an Rx chain of blacklist, limit, subscription and number filters
 * that ends in a delayed WorkManager job, and rejected messages are reported to the server with
 * status "3" after a 5-second timer and often recorded locally. The push type then decides whether
 * to show a notification, store Realm data, open WhatsApp or schedule a check job.
 */
package com.syvarix.syvarix.service

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.onesignal.NotificationExtenderService
import com.onesignal.OSNotificationReceivedResult
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.HistoryPushAdapter
import com.syvarix.syvarix.data.model.IncomingSms
import com.syvarix.syvarix.model.PushMessage
import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.messaging.messenger.MessengerRecord
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.start.StartActivity
import com.syvarix.syvarix.utils.AlarmTimeCalculator
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.CashbackMessageSender
import com.syvarix.syvarix.utils.CheckCounterMessengerLimit
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.IntegrationUtilsSendSpecialPattern
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.NumberFilter
import com.syvarix.syvarix.utils.OneSignalCheckDubleUtils
import com.syvarix.syvarix.utils.OneSignalUtils
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import org.jetbrains.anko.runOnUiThread
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * OneSignal calls onNotificationProcessing for each received push. The private methods form the
 * sms path: onNotificationProcessing, then proseccAmoSms, then sendAmoSms.
 */
class OneSignalPush : NotificationExtenderService() {

    /**
     * Translates a push action into the NotificationUtil target that StartActivity receives as an
     * extra. Any unknown action, for example "action_unknown", falls back to TARGET_HISTORY, the
     * same target as "action_history".
     */
    private fun getTargetForAction(action: String): String {
        AppLog.logger.info(TAG_MAIN, "Action: $action")
        return when (action) {
            "action_settings" -> NotificationUtil.TARGET_SETTINGS
            "action_history" -> NotificationUtil.TARGET_HISTORY
            "action_push_call" -> NotificationUtil.TARGET_PUSH_CALL
            "action_discount" -> NotificationUtil.TARGET_BILLING
            "action_chat" -> NotificationUtil.TARGET_CHAT
            "action_pattern" -> NotificationUtil.TARGET_PATTERN
            else -> NotificationUtil.TARGET_HISTORY
        }
    }

    /**
     * Decides whether a message may be sent under the secret-code rule. When the check is switched
     * off or the stored code is empty, the answer is always true. Otherwise the text must be
     * non-empty and must carry the code, ignoring case, at the start (mode 0) or at the end (mode
     * 1); any other mode fails. On success the code is cut out of amoSms.text in place, so callers
     * see the stripped text afterwards.
     */
    private fun checkSpecCode(amoSms: MessengerMessage?): Boolean {
        if (!PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_INTEGRATION_CHECK_SPEC_CODE_STATE)) {
            AppLog.logger.info("OneSignalCheckCode", " - проверка кодом НЕ требуется -")
            return true
        }
        AppLog.logger.info("OneSignalCheckCode", " - проверка кодом требуется -")
        // A missing preference is treated as an empty code, which lets every message pass.
        val specCode = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_INTEGRATION_SPEC_CODE) ?: ""
        var tmpText = ""
        return when {
            specCode.isEmpty() -> {
                AppLog.logger.info("OneSignalCheckCode", " - проверка кодом: КОД ПУСТОЙ - bCanWork = true - ")
                true
            }
            else -> {
                // A null message or a null or empty text leaves tmpText empty, which leads to the
                // false branch below.
                if (amoSms != null) {
                    if (!amoSms.text.isNullOrEmpty())
                        tmpText = amoSms.text!!
                }
                val dubleEquals: Boolean
                when {
                    tmpText.isNotEmpty() -> {
                        when (PrefHelper.getInstance().integrationSpecCodeWhereUse) {
                            0 -> {
                                dubleEquals = tmpText.startsWith(specCode, ignoreCase = true)
                                if (dubleEquals)
                                    // Removes the matched prefix. With code "AB" and text "ab
                                    // Hello", startsWith matches ignoring case and the text
                                    // becomes " Hello".
                                    tmpText = tmpText.removeRange(0, specCode.length).toString()
                                AppLog.logger.info("OneSignalCheckCode", " - проверка кода в Начале - bCanWork = $dubleEquals")
                            }
                            1 -> {
                                dubleEquals = tmpText.endsWith(specCode, ignoreCase = true)
                                if (dubleEquals)
                                    // Removes the matched suffix. With code "AB" and text "hi AB",
                                    // length 5, the range 3 until 5 is removed and the text
                                    // becomes "hi ".
                                    tmpText = tmpText.removeRange(tmpText.length - specCode.length, tmpText.length).toString()
                                AppLog.logger.info("OneSignalCheckCode", " - проверка кода в КОНЦЕ - bCanWork = $dubleEquals")
                            }
                            else -> {
                                AppLog.logger.info("OneSignalCheckCode", " - проверка кода ELSE - bCanWork = false")
                                dubleEquals = false
                            }
                        }
                        // Writes the possibly stripped text back into the message. proseccAmoSms
                        // then checks its cashback and pattern prefixes against text without the
                        // code, and that text is what gets sent.
                        if (amoSms != null) {
                            amoSms.text = tmpText
                        }
                        dubleEquals
                    }
                    else -> {
                        AppLog.logger.info("OneSignalCheckCode", " - проверка кода ТЕКСТ амо ПУСТ - bCanWork = false")
                        false
                    }
                }
            }
        }
    }

    /**
     * Routes a message that passed proseccAmoSms by messenger_type. Types "0", "4" and a null or
     * empty type run a filter chain and schedule a WorkManager job, types "1"–"3" go straight to
     * OneSignalUtils.sendToMessenger, and any other type is only logged.
     */
    private fun sendAmoSms(itAmoSMSf: MessengerMessage)
    {
        AppLog.logger.info(TAG_SECOND, " - fNewOpenNewIntegration - ")
        AppLog.logger.info("SpecGetPackTest", " - text = ${itAmoSMSf.text} - type = ${itAmoSMSf.messenger_type} - ")
        AppLog.logger.info("WorkManagerUtils", " - - - - - - - - - - - - - - - Пришел ПУШ - - - - - - - - - - - - - - - - - - - - - ")
        AppLog.logger.info("WorkManagerUtils", " - text = ${itAmoSMSf.text} - type = ${itAmoSMSf.messenger_type} - ")
        AppLog.logger.info("WorkManagerUtils", " - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - ")

        // The message id as a string is used both as the server status id and as the key for the
        // messenger limit check. A null id becomes the text "null".
        val intType = itAmoSMSf.id.toString()
        // A non-empty messenger_type is handled per type below; a null or empty type falls through
        // to the final else branch.
        when {
            !itAmoSMSf.messenger_type.isNullOrEmpty() -> {
                AppLog.logger.info(TAG_SECOND, " - amoSms.messenger_type not null  = ${itAmoSMSf.messenger_type}- ")
                when (itAmoSMSf.messenger_type) {
                    null -> {
                        AppLog.logger.info(TAG_SECOND, " - when (amoSms.messenger_type) { = null - ")
                        // Observable.just emits once, so the zip with the blacklist Observable
                        // produces at most one pair. A blocked number causes two side effects:
                        // status "3" is sent after 5 seconds and a local ignored-number status is
                        // recorded.
                        Observable.just(itAmoSMSf)
                                .zipWith(BlackListUtil.getInstance().isNumberNotInBlackList(itAmoSMSf.number
                                        ?: ""), BiFunction { amoSms: MessengerMessage, bCanWork: Boolean ->
                                    if (!bCanWork) {
                                        // Отправляю ответ на сервер
                                        Observable.timer(5, TimeUnit.SECONDS)
                                                .subscribe({
                                                    intType?.let { id ->
                                                        ApiClient.getInstance().sendStatus2(id, "3", getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist))
                                                    }
                                                }, { it.printStackTrace() })
                                        // Создаю запись в локальной базе со статусом состояния
                                        val outIntegrationNoSold = getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist)
                                                ?: "Ошибка отправки, номер в игнор списке."
                                        // amoSms.id.toString() equals intType, so the local record
                                        // and the server status refer to the same id.
                                        OneSignalCheckDubleUtils.getInstance().recordStatus(amoSms.id.toString(), DateTime.now().millis, outIntegrationNoSold, HistoryPushAdapter.ignoredNumberStatus)
                                                .subscribe({ }, { it.printStackTrace() })
                                    }
                                    // The decision travels in the pair so that the filter below
                                    // can drop a blocked message after its side effects have
                                    // already run.
                                    Pair(bCanWork, amoSms)
                                })
                                .filter { it.first }
                                .map { it.second }
                                .filter { CheckCounterMessengerLimit.isLimitNotReached(applicationContext, intType) }
                                .map { amoSms -> amoSms }
                                .filter { !it.number.isNullOrEmpty() }
                                .map { amoSms -> IncomingSms(amoSms, intType) }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ sms ->
                                    val inputData = Data.Builder()
                                            .putString("KEY_NUMBER", sms.number)
                                            .putString("KEY_NAME", sms.name)
                                            .putString("KEY_TEXT", sms.text)
                                            .putString("KEY_ID", sms.id)
                                            .putString("KEY_CALLID", sms.callId)
                                            .putString("KEY_FROMSIM", sms.fromSim)
                                            .putBoolean("KEY_FROM_PUSH", sms.fromPush)
                                            .putBoolean("KEY_FROM_PUSHNEW", sms.fromPushNew)
                                            .putLong("KEY_CREATED", sms.created)
                                            .putInt("KEY_TYPE_INCPUSH", sms.typeIncPush)
                                            .build()
                                    // Every scheduling branch builds the same set of KEY_ entries
                                    // from IncomingSms. Those entries are the worker's input data,
                                    // so a key renamed here must be renamed wherever that data is
                                    // read.
                                    AppLog.logger.info("WorkManagerForSms_OneS", "Запуск OneSignal Work")
                                    // lastTime is only printed in the log below. "10000" is the
                                    // fallback when the preference is missing.
                                    val lastTime = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_LAST_TIME_ALARM_B) ?: "10000"
                                    val startTime = AlarmTimeCalculator.nextAlarmTime()
                                    val now = DateTime.now().millis
                                    // The job waits until the computed alarm time. For example, a
                                    // nextAlarmTime of 12:00:30 with now at 12:00:00 gives a delay
                                    // of 30000 ms.
                                    val delay = startTime - now
                                    val sNow = DateTimeFormat.forPattern("HH:mm:ss").print(now)
                                    val sLast = DateTimeFormat.forPattern("HH:mm:ss").print(lastTime.toLong())
                                    val sStart = DateTimeFormat.forPattern("HH:mm:ss").print(startTime)
                                    AppLog.logger.info("TestDateWork",
                                            "\n ------------------\n - Date Now          = $sNow - \n - sDateTimeLastTime = $sLast - \n - sDateTimesTime1   = $sStart \n - sDateTimesTime2   = ${DateTimeFormat.forPattern("HH:mm:ss").print(delay)} \n ---------------------------------------\n - open in sec       = $delay \n - open in           = $sStart \n - сейчас            = $sNow - \n ------------------")
                                    // The request carries the input data, the shared send tag (so
                                    // jobs can be found by tag) and the initial delay computed
                                    // above.
                                    val workRequest = OneTimeWorkRequest.Builder(WorkManagerOneSignalRec::class.java)
                                            .setInputData(inputData)
                                            .addTag(WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name ?: "WorkManager_OneSignalSendSMS")
                                            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                                            .build()
                                    WorkManager.getInstance(applicationContext).enqueue(workRequest)
                                    // After enqueueing, the planned start time is stored against
                                    // sms.recordId so the local record shows when sending is due.
                                    OneSignalCheckDubleUtils.getInstance().updatePlannedTime(sms.recordId, startTime)
                                            .subscribe({ }, { it.printStackTrace() })
                                }, { it.printStackTrace() })
                    }
                    "0" -> {
                        // Type "0" runs the same chain as the null-type branch. The one difference
                        // is that a reached messenger limit is also reported to the server here.
                        AppLog.logger.info(TAG_SECOND, " - when (amoSms.messenger_type) { = 0 - ")
                        Observable.just(itAmoSMSf)
                                .zipWith(BlackListUtil.getInstance().isNumberNotInBlackList(itAmoSMSf.number
                                        ?: ""), BiFunction { amoSms: MessengerMessage, bCanWork: Boolean ->
                                    if (!bCanWork) {
                                        // Отправляю ответ на сервер
                                        Observable.timer(5, TimeUnit.SECONDS)
                                                .subscribe({
                                                    intType?.let { id ->
                                                        ApiClient.getInstance().sendStatus2(id, "3", getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist))
                                                    }
                                                }, { it.printStackTrace() })
                                        // Создаю запись в локальной базе со статусом состояния
                                        val outIntegrationNoSold = getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist)
                                                ?: "Ошибка отправки, номер в игнор списке."
                                        OneSignalCheckDubleUtils.getInstance().recordStatus(amoSms.id.toString(), DateTime.now().millis, outIntegrationNoSold, HistoryPushAdapter.ignoredNumberStatus)
                                                .subscribe({ }, { it.printStackTrace() })
                                    }
                                    Pair(bCanWork, amoSms)
                                })
                                .filter { it.first }
                                .map { it.second }
                                .filter {
                                    // When the limit for this id is reached, status "3" is sent
                                    // after 5 seconds on the main thread with the limit error
                                    // text, and the message is dropped.
                                    val limitOk = CheckCounterMessengerLimit.isLimitNotReached(applicationContext, intType)
                                    if (!limitOk) {
                                        Observable.timer(5, TimeUnit.SECONDS)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe({
                                                    intType?.let { id ->
                                                        ApiClient.getInstance().sendStatus2(id, "3", getString(R.string.errors_one_signal_old_integration_limit_messages))
                                                    }
                                                }, { it.printStackTrace() })
                                    }
                                    limitOk
                                }
                                .map { amoSms -> amoSms }
                                .filter { !it.number.isNullOrEmpty() }
                                .map { amoSms -> IncomingSms(amoSms, intType) }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ sms ->
                                    val inputData = Data.Builder()
                                            .putString("KEY_NUMBER", sms.number)
                                            .putString("KEY_NAME", sms.name)
                                            .putString("KEY_TEXT", sms.text)
                                            .putString("KEY_ID", sms.id)
                                            .putString("KEY_CALLID", sms.callId)
                                            .putString("KEY_FROMSIM", sms.fromSim)
                                            .putBoolean("KEY_FROM_PUSH", sms.fromPush)
                                            .putBoolean("KEY_FROM_PUSHNEW", sms.fromPushNew)
                                            .putLong("KEY_CREATED", sms.created)
                                            .putInt("KEY_TYPE_INCPUSH", sms.typeIncPush)
                                            .build()
                                    AppLog.logger.info("WorkManagerForSms_OneS", "Запуск OneSignal Work")
                                    val lastTime = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_LAST_TIME_ALARM_B) ?: "10000"
                                    val startTime = AlarmTimeCalculator.nextAlarmTime()
                                    val now = DateTime.now().millis
                                    val delay = startTime - now
                                    AppLog.logger.info("TestDateWork",
                                            "\n ------------------\n - Date Now          = ${DateTimeFormat.forPattern("HH:mm:ss").print(now)} - \n - sDateTimeLastTime = ${DateTimeFormat.forPattern("HH:mm:ss").print(lastTime.toLong())} - \n - sDateTimesTime1   = ${DateTimeFormat.forPattern("HH:mm:ss").print(startTime)} \n - sDateTimesTime2   = ${DateTimeFormat.forPattern("HH:mm:ss").print(delay)} \n - open in sec       = $delay \n ------------------")
                                    val workRequest = OneTimeWorkRequest.Builder(WorkManagerOneSignalRec::class.java)
                                            .setInputData(inputData)
                                            .addTag(WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name ?: "WorkManager_OneSignalSendSMS")
                                            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                                            .build()
                                    WorkManager.getInstance(applicationContext).enqueue(workRequest)
                                    OneSignalCheckDubleUtils.getInstance().updatePlannedTime(sms.recordId, startTime)
                                            .subscribe({ }, { it.printStackTrace() })
                                }, { it.printStackTrace() })
                    }
                    "1" -> {
                        AppLog.logger.info(TAG_SECOND, " - when (amoSms.messenger_type) { = 1 - ")
                        // Types "1", "2" and "3" go to OneSignalUtils with no blacklist or limit
                        // check in this class.
                        OneSignalUtils(applicationContext).sendToMessenger(itAmoSMSf)
                    }
                    "2" -> {
                        AppLog.logger.info(TAG_SECOND, " - when (amoSms.messenger_type) { = 2 - ")
                        OneSignalUtils(applicationContext).sendToMessenger(itAmoSMSf)
                    }
                    "3" -> {
                        AppLog.logger.info(TAG_SECOND, " - when (amoSms.messenger_type) { = 3 - ")
                        OneSignalUtils(applicationContext).sendToMessenger(itAmoSMSf)
                    }
                    /**
                     * Отправка через мессенджеры
                     */
                    "4" -> {
                        // Type "4" is filtered by blacklist, active subscription, the INTEGRATION
                        // switch and NumberFilter, with no messenger limit check. It is scheduled
                        // on WorkManagerAmoOnlySms instead of WorkManagerOneSignalRec.
                        AppLog.logger.info(TAG_SECOND,   " - when (amoSms.messenger_type) { = 4 - ")
                        Observable.just(itAmoSMSf)
                                .zipWith(BlackListUtil.getInstance().isNumberNotInBlackList(itAmoSMSf.number
                                        ?: ""), BiFunction { amoSms: MessengerMessage, bCanWork: Boolean ->
                                    if (!bCanWork) {
                                        // Отправляю ответ на сервер
                                        Observable.timer(5, TimeUnit.SECONDS)
                                                .subscribe({
                                                    intType?.let { id ->
                                                        ApiClient.getInstance().sendStatus2(id, "3", getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist))
                                                    }
                                                }, { it.printStackTrace() })
                                        // Создаю запись в локальной базе со статусом состояния
                                        val outIntegrationNoSold = getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist)
                                                ?: "Ошибка отправки, номер в игнор списке."
                                        OneSignalCheckDubleUtils.getInstance().recordStatus(amoSms.id.toString(), DateTime.now().millis, outIntegrationNoSold, HistoryPushAdapter.ignoredNumberStatus)
                                                .subscribe({ }, { it.printStackTrace() })
                                    }
                                    Pair(bCanWork, amoSms)
                                })
                                .filter { it.first }
                                .map { it.second }
                                .filter {
                                    // Without an active subscription the message is dropped, and
                                    // status "3" is sent after 5 seconds with the not-subscribed
                                    // text.
                                    val hasSubscription = SendLimitChecker.hasActiveSubscription()
                                    if (!hasSubscription) {
                                        Observable.timer(5, TimeUnit.SECONDS)
                                                .subscribe({
                                                    intType?.let { id ->
                                                        ApiClient.getInstance().sendStatus2(id, "3", getString(R.string.errors_one_signal_chats_incpush_not_sub))
                                                    }
                                                }, { it.printStackTrace() })
                                    }
                                    hasSubscription
                                }
                                .filter {
                                    // With the INTEGRATION preference off the message is dropped,
                                    // and status "3" is sent after 5 seconds with the chat-off
                                    // text.
                                    val integrationOn = PrefHelper.getInstance().getBoolean(PrefHelper.Key.INTEGRATION)
                                    if (!integrationOn) {
                                        Observable.timer(5, TimeUnit.SECONDS)
                                                .subscribe({
                                                    intType?.let { id ->
                                                        ApiClient.getInstance().sendStatus2(id, "3", getString(R.string.errors_one_signal_chats_incpush_chat_of))
                                                    }
                                                }, { it.printStackTrace() })
                                        if (PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_CHAT_AMO_STATE)) {
                                            applicationContext.runOnUiThread { }
                                        }
                                    }
                                    integrationOn
                                }
                                .map { amoSms -> amoSms }
                                .filter {
                                    // A null number is passed to NumberFilter as an empty string.
                                    // A refused number is dropped and reported with the
                                    // integration send-error text.
                                    val numberAllowed = NumberFilter().isAllowed(it.number ?: "")
                                    if (!numberAllowed) {
                                        Observable.timer(5, TimeUnit.SECONDS)
                                                .subscribe({
                                                    intType?.let { id ->
                                                        ApiClient.getInstance().sendStatus2(id, "3", getString(R.string.integration_send_error_prefix))
                                                    }
                                                }, { it.printStackTrace() })
                                    }
                                    numberAllowed
                                }
                                .map { amoSms -> IncomingSms(amoSms, intType) }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ sms ->
                                    val inputData = Data.Builder()
                                            .putString("KEY_NUMBER", sms.number)
                                            .putString("KEY_NAME", sms.name)
                                            .putString("KEY_TEXT", sms.text)
                                            .putString("KEY_ID", sms.id)
                                            .putString("KEY_CALLID", sms.callId)
                                            .putString("KEY_FROMSIM", sms.fromSim)
                                            .putBoolean("KEY_FROM_PUSH", sms.fromPush)
                                            .putBoolean("KEY_FROM_PUSHNEW", sms.fromPushNew)
                                            .putLong("KEY_CREATED", sms.created)
                                            .putInt("KEY_TYPE_INCPUSH", sms.typeIncPush)
                                            .build()
                                    AppLog.logger.info("WorkManagerForSms_OneS", "Запуск OneSignal Work")
                                    val lastTime = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_LAST_TIME_ALARM_B) ?: "10000"
                                    val startTime = AlarmTimeCalculator.nextAlarmTime()
                                    val now = DateTime.now().millis
                                    val delay = startTime - now
                                    AppLog.logger.info("TestDateWork",
                                            "\n ------------------\n - Date Now          = ${DateTimeFormat.forPattern("HH:mm:ss").print(now)} - \n - sDateTimeLastTime = ${DateTimeFormat.forPattern("HH:mm:ss").print(lastTime.toLong())} - \n - sDateTimesTime1   = ${DateTimeFormat.forPattern("HH:mm:ss").print(startTime)} \n - sDateTimesTime2   = ${DateTimeFormat.forPattern("HH:mm:ss").print(delay)} \n - open in sec       = $delay \n ------------------")
                                    // Type "4" is the only branch that hands its job to
                                    // WorkManagerAmoOnlySms.
                                    val workRequest = OneTimeWorkRequest.Builder(WorkManagerAmoOnlySms::class.java)
                                            .setInputData(inputData)
                                            .addTag(WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name ?: "WorkManager_OneSignalSendSMS")
                                            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                                            .build()
                                    WorkManager.getInstance(applicationContext).enqueue(workRequest)
                                    OneSignalCheckDubleUtils.getInstance().updatePlannedTime(sms.recordId, startTime)
                                            .subscribe({ }, { it.printStackTrace() })
                                }, { it.printStackTrace() })
                    }
                    else -> {
                        // An unrecognised type is only logged: nothing is sent, scheduled or
                        // reported to the server.
                        AppLog.logger.info(TAG_MAIN, " - When ElseEEEEEEEEEE - ")
                    }
                }
            }
            else -> {

                // This branch handles a null or empty type. For a null type,
                // onNotificationProcessing has already replaced the id with a random Int, so
                // intType and every status sent here carry that random value.
                AppLog.logger.info(TAG_SECOND, " - amoSms.messenger_type is NULL  = ${itAmoSMSf.messenger_type}- ")
                Observable.just(itAmoSMSf)
                        .zipWith(BlackListUtil.getInstance().isNumberNotInBlackList(itAmoSMSf.number
                                ?: ""), BiFunction { amoSms: MessengerMessage, bCanWork: Boolean ->
                            if (!bCanWork) {
                                // Отправляю ответ на сервер
                                Observable.timer(5, TimeUnit.SECONDS)
                                        .subscribe({
                                            intType?.let { id ->
                                                ApiClient.getInstance().sendStatus2(id, "3", getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist))
                                            }
                                        }, { it.printStackTrace() })
                                // Создаю запись в локальной базе со статусом состояния
                                val outIntegrationNoSold = getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist)
                                        ?: "Ошибка отправки, номер в игнор списке."
                                OneSignalCheckDubleUtils.getInstance().recordStatus(amoSms.id.toString(), DateTime.now().millis, outIntegrationNoSold, HistoryPushAdapter.ignoredNumberStatus)
                                        .subscribe({ }, { it.printStackTrace() })
                            }
                            Pair(bCanWork, amoSms)
                        })
                        .filter { it.first }
                        .map { it.second }
                        .filter { CheckCounterMessengerLimit.isLimitNotReached(applicationContext, intType) }
                        .map { amoSms -> amoSms }
                        .filter { !it.number.isNullOrEmpty() }
                        .map { amoSms -> IncomingSms(amoSms, intType) }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ sms ->
                            val inputData = Data.Builder()
                                    .putString("KEY_NUMBER", sms.number)
                                    .putString("KEY_NAME", sms.name)
                                    .putString("KEY_TEXT", sms.text)
                                    .putString("KEY_ID", sms.id)
                                    .putString("KEY_CALLID", sms.callId)
                                    .putString("KEY_FROMSIM", sms.fromSim)
                                    .putBoolean("KEY_FROM_PUSH", sms.fromPush)
                                    .putBoolean("KEY_FROM_PUSHNEW", sms.fromPushNew)
                                    .putLong("KEY_CREATED", sms.created)
                                    .putInt("KEY_TYPE_INCPUSH", sms.typeIncPush)
                                    .build()
                            AppLog.logger.info("WorkManagerForSms_OneS", "Запуск OneSignal Work")
                            val lastTime = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_LAST_TIME_ALARM_B) ?: "10000"
                            val startTime = AlarmTimeCalculator.nextAlarmTime()
                            val now = DateTime.now().millis
                            val delay = startTime - now
                            AppLog.logger.info("TestDateWork",
                                    "\n ------------------\n - Date Now          = ${DateTimeFormat.forPattern("HH:mm:ss").print(now)} - \n - sDateTimeLastTime = ${DateTimeFormat.forPattern("HH:mm:ss").print(lastTime.toLong())} - \n - sDateTimesTime1   = ${DateTimeFormat.forPattern("HH:mm:ss").print(startTime)} \n - sDateTimesTime2   = ${DateTimeFormat.forPattern("HH:mm:ss").print(delay)} \n - open in sec       = $delay \n ------------------")
                            val workRequest = OneTimeWorkRequest.Builder(WorkManagerOneSignalRec::class.java)
                                    .setInputData(inputData)
                                    .addTag(WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name ?: "WorkManager_OneSignalSendSMS")
                                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                                    .build()
                            WorkManager.getInstance(applicationContext).enqueue(workRequest)
                            OneSignalCheckDubleUtils.getInstance().updatePlannedTime(sms.recordId, startTime)
                                    .subscribe({ }, { it.printStackTrace() })
                        }, { it.printStackTrace() })
            }
        }


    }
    private fun proseccAmoSms(itAmoSMSf: MessengerMessage)
    {
        run {
            // Must run before the prefix checks below, because it may strip the secret code off
            // the front of the text.
            val resultCheckSpecCode = checkSpecCode(itAmoSMSf)
            if (resultCheckSpecCode) {
                // A null id or a null or empty type skips the early status "1". Type "4" is only
                // logged.
                itAmoSMSf.id?.let { id ->
                    if (!itAmoSMSf.messenger_type.isNullOrEmpty()) {
                        val itType = itAmoSMSf.messenger_type
                        when (itType) {
                            "4" -> {
                                AppLog.logger.info(TAG_MAIN, " - itType = $itType - ")
                            }
                            else -> {
                                // Если тип не 4, сообщаю серверу статус
                                ApiClient.getInstance().sendStatus2(id.toString(), "1")
                            }
                        }
                    }
                }
                // A null text is treated as empty, so it matches no prefix and continues to the
                // pattern-only check or to sendAmoSms.
                val text = itAmoSMSf.text ?: ""
                // The "@@@@cashback" check must stay before the "@" check, because cashback texts
                // also start with "@" and would otherwise go to the pattern sender.
                if (text.startsWith("@@@@cashback")) {
                    CashbackMessageSender(applicationContext).sendCashbackMessage(itAmoSMSf)
                } else if (text.startsWith("%") or (text.startsWith("@") or text.startsWith("\$"))) {
                    // Texts starting with "%", "@" or "$" are handed to
                    // IntegrationUtilsSendSpecialPattern rather than scheduled here.
                    IntegrationUtilsSendSpecialPattern(applicationContext).fublya(itAmoSMSf)
                } else if (PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_ONLY_PATTERN)) {
                    //Отправка только шаблонных сообщений
                    AppLog.logger.info(TAG_MAIN, " - Отправка только шаблоннов - ")
                    // In pattern-only mode, ordinary texts are refused. Status "3" with the
                    // only-pattern error is sent after 5 seconds, and the unlock notification is
                    // shown.
                    val intType = itAmoSMSf.id.toString()
                    Observable.timer(5, TimeUnit.SECONDS)
                            .map { intType }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ id ->
                                if (id != null) {
                                    ApiClient.getInstance().sendStatus2(id, "3", getString(R.string.errors_one_signal_only_patternsend))
                                }
                            }, { it.printStackTrace() })
                    NotificationUtil(applicationContext).showUnlockNotification()
                } else {
                    sendAmoSms(itAmoSMSf)
                }
            } else {
                AppLog.logger.info("OneSignalCheckCode", " - пуш НЕ прошел проверку кодом -")
                val intType = itAmoSMSf.id.toString()
                val itType = itAmoSMSf.messenger_type

                when (itType) {
                    "4" -> {
                        AppLog.logger.info(TAG_MAIN, " - itType = $itType - ")
                    }
                    else -> {
                        ApiClient.getInstance().sendStatus2(intType, "1")
                    }
                }
                Observable.timer(5, TimeUnit.SECONDS)
                        .map { intType }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ id ->
                            if (id != null) {
                                ApiClient.getInstance().sendStatus2(id, "3", getString(R.string.errors_one_signal_spec_code_not_found))
                            }
                        }, { it.printStackTrace() })
                // The literal is used only when applicationContext or the string lookup yields
                // null.
                val outIntegrationNoSold = applicationContext?.getString(R.string.integration_error_not_key) ?: "\n--------------\nИтоги отправки: Нет секретного кода \n----------"
                OneSignalCheckDubleUtils.getInstance()
                        .recordStatus(sms_id = intType, time = DateTime.now().millis, messageError = outIntegrationNoSold, statusHistory = HistoryPushAdapter.noSecretCodeStatus)
                        .subscribe({ }, { it.printStackTrace() })
            }
        }
    }
    /**
     * Entry point for every OneSignal push. The embedded sms is handled first, and then the push
     * type is dispatched. When parsing fails, pushMessage is null, so every pushMessage?. step is
     * skipped and no type branch matches.
     */
    @Suppress("NestedLambdaShadowedImplicitParameter")
    override fun onNotificationProcessing(notification: OSNotificationReceivedResult?): Boolean {
        AppLog.logger.info(TAG_MAIN, " - onNotificationProcessing - ")
        AppLog.logger.info(TAG_THIRD, " - onNotificationProcessing - start - ")
        // The full payload JSON is only printed and logged, never parsed.
        val message = notification?.payload?.toJSONObject()?.toString()
        println(message)
        AppLog.logger.info(TAG_TEST, " - additionalData = ${notification?.payload?.additionalData} - ")
        AppLog.logger.info(TAG_TEST, " - toJSONObject = ${notification?.payload?.toJSONObject()?.toString()} - ")

        // The additionalData JSON is turned into a PushMessage with Gson, and any parse exception
        // yields null. A null additionalData becomes the string "null".
        val pushMessage = try {
            Gson().fromJson(notification?.payload?.additionalData.toString(), PushMessage::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // Передаю pushId на сервер
        pushMessage?.pushId?.let { pushId ->
            ApiClient.getInstance().sendPushId2(pushId.toInt().toString())
                    .subscribe({ }, { it.printStackTrace() })
        }
        // The config from data is applied first, and only then is isUpdateRequired read, so the
        // update notification reflects the new config.
        val subscriptionData = pushMessage?.data
        run {
            subscriptionData?.let {
                ConfigUtil.getInstance().applyConfig(it, false)
                if(ConfigUtil.getInstance().isUpdateRequired) {
                    NotificationUtil(this).showUpdateNotification(it.version, it.text_update)
                }
            }
        }
        AppLog.logger.info(TAG_SECOND, " ------------------------- ----------------- ---------- pushData.message = ${pushMessage?.message}")
        // The sms object embedded in the push, if any, is the message that goes through the send
        // path.
        val itAmoSMSf = pushMessage?.sms
        if (itAmoSMSf != null) {
            AppLog.logger.info(TAG_THIRD, " - itAmoSMSf - != null - messenger_type = ${itAmoSMSf.messenger_type} - AmoSms.id = ${itAmoSMSf.id}")
            // Messages without a type get a random Int id. Every later record, status and limit
            // call uses that id.
            if (itAmoSMSf.messenger_type == null) {
                itAmoSMSf.id = Random.nextInt()
                AppLog.logger.info(TAG_THIRD, " - messenger_type is null update - AmoSms.id = ${itAmoSMSf.id}")
            }
            // The record that the duplicate check and the history rely on. Kotlin's nullable
            // string plus turns a null text or number into "null", so the phone value is the hash
            // code of the joined strings and identical text and number always give the same value.
            val outMessage = MessengerRecord()
            outMessage.message = itAmoSMSf.text
            outMessage.number = itAmoSMSf.number
            outMessage.setPhone((itAmoSMSf.text + itAmoSMSf.number).hashCode().toString())
            outMessage.messenger_type = itAmoSMSf.messenger_type
            outMessage.setId(itAmoSMSf.id.toString())
            // New records start with status 0. Later recordStatus and updatePlannedTime calls
            // change them by id.
            outMessage.status = 0
            val date = DateTime(DateTime.now()).toString("dd MMMM yyyy HH:mm:ss")
            // The note is the record label followed by the push arrival time, formatted like "dd
            // MMMM yyyy HH:mm:ss".
            outMessage.note = outMessage.label + (applicationContext?.getString(R.string.api_push_icnoming_time, date)
                    ?: "\n Пуш пришел - $date")
            when (PrefHelper.getInstance().integrationSpamPeriod) {
                // With a spam period of 0 there is no duplicate check. Processing starts right
                // after subscribing to saveRecord and does not wait for the save to finish.
                0 -> {
                    /**
                     * Сначала сохранение записи, потом проверка и отправка
                     */
                    OneSignalCheckDubleUtils.getInstance().saveRecord(outMessage)
                            .subscribe({ }, { it.printStackTrace() })
                    this.proseccAmoSms(itAmoSMSf)
                }
                else -> {

                    // Otherwise the record is saved only when isNotSentRecently emits true, and
                    // processing runs only after that save emits. If isNotSentRecently returns
                    // null, nothing further happens to this message.
                    OneSignalCheckDubleUtils.getInstance()
                            .isNotSentRecently(outMessage.contact!!, applicationContext)
                            ?.flatMap { isNew ->
                                if (isNew) OneSignalCheckDubleUtils.getInstance().saveRecord(outMessage).map { true }
                                else Observable.just(false)
                            }
                            ?.subscribe({ save ->
                                if (save) {
                                    // Reached only after saveRecord has emitted, so the record
                                    // exists before routing and scheduling begin.
                                    this.proseccAmoSms(itAmoSMSf)
                                } else {
                                    applicationContext.runOnUiThread { }
                                    // Duplicates of types "0" to "4" are reported to the server as
                                    // status "1", then after 5 s as error "3". For every duplicate
                                    // a local status is recorded with the default history status.
                                    if (itAmoSMSf.messenger_type.equals("0", ignoreCase = true)
                                            or itAmoSMSf.messenger_type.equals("1", ignoreCase = true)
                                            or itAmoSMSf.messenger_type.equals("2", ignoreCase = true)
                                            or itAmoSMSf.messenger_type.equals("3", ignoreCase = true)
                                            or itAmoSMSf.messenger_type.equals("4", ignoreCase = true)) {
                                        ApiClient.getInstance().sendStatus2(itAmoSMSf.id.toString(), "1")
                                        Observable.timer(5, TimeUnit.SECONDS)
                                                .map { itAmoSMSf }
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe({ sms ->
                                                    ApiClient.getInstance().sendStatus2(sms.id.toString(), "3", "Сообщение отправлялось ранее")
                                                }, { it.printStackTrace() })
                                    }
                                    OneSignalCheckDubleUtils.getInstance().recordStatus(
                                            sms_id = itAmoSMSf.id.toString(),
                                            time = DateTime.now().millis,
                                            messageError = "Сообщение отправлялось ранее"
                                    ).subscribe({ }, { it.printStackTrace() })
                                }
                                // Logged for both outcomes, after either processing or the
                                // duplicate reports have started.
                                AppLog.logger.info("OneSignalCheckDuble", " - save = $save -")
                            }, { it.printStackTrace() })
                }
            }
        } else {
            AppLog.logger.info(TAG_THIRD, " - itAmoSMSf - null - ")
            AppLog.logger.info("OneSignalCheckDuble", " - AMO = AMO NULL -")
        }

        // The raw additional data is only printed here. The intent below uses the parsed
        // pushMessage.
        val data = (notification?.payload?.additionalData).toString()
        println(data)
        // Declared as var because an INFO push with a url replaces it with an ACTION_VIEW intent,
        // which also drops the target extra added below.
        var intent = Intent(applicationContext, StartActivity::class.java)
        // Without an action, StartActivity opens with no target extra.
        pushMessage?.action?.let { action ->
            intent.putExtra(NotificationUtil.TARGET_EXTRA_KEY, getTargetForAction(action))
        }
        AppLog.logger.info(TAG_SECOND, " - pushData?.type ${pushMessage?.type}  - ")
        // A null pushMessage, or a type with no constant below, such as 1, matches no branch, so
        // only the sms handling above has run.
        when (pushMessage?.type) {
            TYPE_INFO  -> {
                AppLog.logger.info(TAG_SECOND, " - when (pushData?.type) { = $TYPE_INFO = INFO - ")
                AppLog.logger.info(TAG_MAIN, " - onNotificationProcessing - INFO")
                // Request code in the range 10..9999 (nextInt(9990) gives 0..9989, plus 10).
                // Separate notifications then rarely share a PendingIntent, which
                // FLAG_UPDATE_CURRENT would otherwise overwrite.
                val notifyId = java.util.Random().nextInt(9990) + 10
                val link = pushMessage?.url
                // A url turns the notification into a link opened by ACTION_VIEW instead of
                // StartActivity.
                link?.let {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(link)
                }
                notification?.payload?.let { payload ->
                    AppLog.logger.info(TAG_MAIN, " - onNotificationProcessing - payload?.let let")
                    // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT, as newer Android
                    // versions require a mutability flag on PendingIntents.
                    NotificationUtil(applicationContext).showOneSignalNotification(payload.title, payload.body, PendingIntent.getActivity(applicationContext, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }
                pushMessage?.chat?.let { chat ->
                    chat.lastMessages?.let { _messages ->
                        AppLog.logger.info(TAG_MAIN, " - onNotificationProcessing - last_messages let")
                        // use closes the Realm instance after the transaction. insertOrUpdate
                        // writes the last chat messages, replacing existing objects that have the
                        // same primary key.
                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransaction { it.insertOrUpdate(_messages) }
                        }
                        runOnUiThread { }
                    }
                }
            }
            TYPE_SILENT  -> {
                AppLog.logger.info(TAG_SECOND, " - when (pushData?.type) { = $TYPE_SILENT = SILENT - ")
                // A silent push without an sms asks the server for pending pushes. With an sms,
                // the message has already been handled above.
                if (pushMessage?.sms == null) {
                    ApiClient.getInstance().checkPendingPushes().subscribe({ }, { it.printStackTrace() })
                }
                AppLog.logger.info(TAG_MAIN, " - onNotificationProcessing - SILENT")
            }
            TYPE_PUSH_CALL  -> {
                AppLog.logger.info(TAG_SECOND, " - when (pushData?.type) { = $TYPE_PUSH_CALL = PUSH_CALL - ")
                AppLog.logger.info(TAG_MAIN, " - onNotificationProcessing - PUSH_CALL")
                // The call push is stored in Realm before NotifyPushCallAction runs on the main
                // thread, so that action runs after the write has finished.
                pushMessage?.callPush?.let { callPush ->
                    Realm.getDefaultInstance().use { realm ->
                        realm.executeTransaction { it.insertOrUpdate(callPush) }
                    }
                    AppLog.logger.info("PushCallFragment", " - change status num = ${callPush.getPhoneValue()}" +
                            " - isCalledByUser = ${callPush.isReadValue()} - date = ${callPush.getDateValue()}")
                    runOnUiThread(NotifyPushCallAction)
                    AppLog.logger.info(TAG_MAIN, " - onNotificationProcessing - PUSH_CALL let")
                }
                notification?.payload?.let {
                    // Called whenever a payload exists, even when callPush is null.
                    NotificationUtil(applicationContext).showPushCallNotification(pushMessage?.callPush)
                }
            }
            TYPE_PUSH_WHATSAPP  -> {
                AppLog.logger.info(TAG_SECOND, " - when (pushData?.type) { = $TYPE_PUSH_WHATSAPP = PUSH_FOR_WHATSAPP - ")
                // PUSH_WHATSAPP pushes are only logged.
                AppLog.logger.info(TAG_MAIN, " PUSH_FOR_WHATSAPP ")
            }
            TYPE_PUSH_CHAT  -> {
                AppLog.logger.info(TAG_SECOND, " - when (pushData?.type) { = $TYPE_PUSH_CHAT = PUSH_CHAT_FOR_MESSENGER - ")
                // The title holds the target phone number. The text gets a zero-width space
                // appended when a subscription is active, and has every zero-width space removed
                // otherwise.
                val url2WhatsApp = pushMessage?.whatsapp
                val phone = pushMessage?.title
                var textMessage = pushMessage?.message ?: ""
                when {
                    SendLimitChecker.hasActiveSubscription() -> textMessage = SendLimitChecker.appendZeroWidthSpace(textMessage)
                    else -> textMessage = textMessage.replace("\u200b", "")
                }

                // "+" is stripped from the phone and the text is URL-encoded. For example, phone
                // "+123" and text "Hi there" give phone=123&text=Hi+there.
                val uri = Uri.parse("https://api.whatsapp.com/send?phone=${phone?.replace("+", "")}&text=${URLEncoder.encode(textMessage, "UTF-8")}")
                val sendIntent = Intent(Intent.ACTION_VIEW, uri)
                // FLAG_ACTIVITY_NEW_TASK is added for SDK versions up to 23 and from 26 on, since
                // this intent starts an activity from a service context.
                if (Build.VERSION.SDK_INT <= 23 || Build.VERSION.SDK_INT >= 26) {
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                applicationContext?.startActivity(sendIntent)
            }
            TYPE_CHECK_WHATSAPP  -> {

                AppLog.logger.info(TAG_SECOND, " - when (pushData?.type) { = $TYPE_CHECK_WHATSAPP = CHECK_WHATSAPP - ")
                AppLog.logger.info(TAG_SECOND, " - CHECK_WHATSAPP -" +
                        " number = ${pushMessage?.number}" +
                        " - text = ${pushMessage?.messengerText}" +
                        " - messenger_type = ${pushMessage?.messengerType} - ")
                // The whole parsed push, including number, messengerText and messengerType, is
                // passed to OneSignalUtils to schedule the check work.
                OneSignalUtils(applicationContext).schedulePushWork(pushMessage)

            }
        }

        AppLog.logger.info(TAG_SECOND, " ----------------- ---------- <<<<<<<<<<<<<<<<<<")
        AppLog.logger.info(TAG_MAIN, " - onNotificationProcessing - END - ")
        // Always true. For NotificationExtenderService this means OneSignal does not show its own
        // notification, so only the notifications built above appear.
        return true
    }

    /**
     * Log tags and the push type codes compared against PushMessage.type in
     * onNotificationProcessing. No code 1 is defined, so such pushes match no branch.
     */
    companion object {
        private const val TAG_MAIN = "OneSignalPush"
        private const val TAG_SECOND = "OneSignalPush2"
        private const val TAG_THIRD = "OneSignalPush3"
        private const val TAG_TEST = "OneSignalPush_TestB"

        private const val TYPE_INFO = 0
        private const val TYPE_SILENT = 2
        private const val TYPE_PUSH_CALL = 3
        private const val TYPE_PUSH_WHATSAPP = 4
        private const val TYPE_PUSH_CHAT = 5
        private const val TYPE_CHECK_WHATSAPP = 6
        /**
         * tag and TAG are public aliases that both return TAG_MAIN.
         */
        val tag: String
            get() = TAG_MAIN
        val TAG = TAG_MAIN

    }
}
