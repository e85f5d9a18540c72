/*
 * Handles one incoming push. The class is built with the context, the parsed PushData and the
 * OneSignal notification, and process() acts on each part of the payload that is present, then
 * branches on the push type. An AmoSms part goes through four stages in order: processAmoSms
 * checks for duplicates, dispatchAmoSms checks the secret code and routes by text prefix,
 * fNewOpenNewIntegration runs a per-messenger-type Rx pipeline of checks and rewrites, and one of
 * the enqueue methods schedules a WorkManager job for the time TimeProvider returns. Rejections at
 * each stage are reported through RetrofitFactory.sendStatus2, often as status "1" at once and "3"
 * with a reason after a 5-second timer, and some are also written to the status history.
 */
package com.syvarix.syvarix.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.onesignal.OSNotification
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.HistoryAdapter
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.RetrofitFactory
import com.syvarix.syvarix.service.WorkManagerAmoOnlySms
import com.syvarix.syvarix.service.WorkManagerKey
import com.syvarix.syvarix.service.WorkManagerOneSignalRec
import com.syvarix.syvarix.ui.activity.start.StartActivity
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import integration.AmoSms
import integration.ChatMessageRecord
import io.reactivex.Observable
import io.realm.Realm
import models.Message
import models.PushData
import org.jetbrains.anko.runOnUiThread
import org.joda.time.DateTime
import storage.ChatStorage
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Random
import java.util.concurrent.TimeUnit
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.joda.time.format.DateTimeFormat

/**
 * One instance serves one push. The class keeps no mutable fields of its own, but several steps
 * change the shared AmoSms object in place: id in processAmoSms, text in checkCode and
 * dispatchAmoSms, and number in the normalize methods. Later steps read these changed values.
 */
class PushDataUtil(private val context: Context, private val pushData: PushData, private val notification: OSNotification) {

    /**
     * Builds a ChatMessageRecord from the AmoSms. Depending on the duplicate-mark mode, it then
     * either saves and dispatches the push at once, or first asks OneSignalCheckDubleUtils whether
     * the uid was seen before. The Rx calls are subscribed, not awaited, so their results can
     * arrive after this method returns.
     */
    fun processAmoSms(itAmoSMSf: AmoSms) {
        AppLog.instance.log(TAG_AMO, " - itAmoSMSf - != null - messenger_type = " + itAmoSMSf.messengerType + " - AmoSms.id = " + itAmoSMSf.id)

        if (itAmoSMSf.messengerType == null) {
            // A push without a messenger type gets a fresh random Int id, which may be negative.
            // The record id and every later status call and history entry for this push use this
            // id instead of the one it arrived with.
            itAmoSMSf.id = kotlin.random.Random.nextInt()
            AppLog.instance.log(TAG_AMO, " - messenger_type is null update - AmoSms.id = " + itAmoSMSf.id)
        }

        val mdAmo = ChatMessageRecord()
        mdAmo.text = itAmoSMSf.text
        mdAmo.number = itAmoSMSf.number
        // The uid is the hash of text and number joined with no separator. For example, text "a"
        // with number "b" hashes "ab" to 3105, giving uid "3105". Equal text and number always
        // give the same uid, and that sameness is what the duplicate lookup keys on. Different
        // splits of the same joined string, such as "a1"+"23" and "a"+"123", also collide.
        mdAmo.uid = (itAmoSMSf.text + itAmoSMSf.number).hashCode().toString()
        mdAmo.messengerType = itAmoSMSf.messengerType
        // If id is null here, Kotlin's toString on a nullable value gives the string "null".
        mdAmo.id = itAmoSMSf.id.toString()
        mdAmo.status = 0

        // The arrival time is formatted as day, full month name, year and 24-hour time with
        // seconds, then appended to the status text.
        val dateOfArrivalPushIc = DateTime(DateTime.now())
        val date = dateOfArrivalPushIc.toString("dd MMMM yyyy HH:mm:ss")
        mdAmo.statusText = mdAmo.statusText + (context.getString(R.string.api_push_icnoming_time, date)
            ?: "\n Пуш пришел - $date")

        // Mode 0 skips the duplicate lookup. The push is saved and dispatched even if the same uid
        // came before, and dispatch does not wait for the save, whose result is only logged.
        if (PrefHelper.instance.getDuplicateMarkMode() == 0) {
            OneSignalCheckDubleUtils.instance.saveAmoPush(mdAmo).subscribe({ b ->
                AppLog.instance.log(TAG, " - пуш сохранен = $b - ")
            }) { e ->
                e.printStackTrace()
                ErrorReporter.instance.report(TAG + "saveAmoPush", e)
            }

            dispatchAmoSms(itAmoSMSf)
        } else {
            // сначала проверяем, не приходил ли такой пуш раньше
            val m = OneSignalCheckDubleUtils.instance.isNewAmoMsg(mdAmo.uid!!, context)
            // saveNewAmoMsgIfNeeded collapses lookup and save into one Boolean. It is true only
            // when the push was new and the save emitted true. Any false, whether the push was
            // seen before or the save emitted false, takes the duplicate branch.
            m?.flatMap { b: Boolean ->
                saveNewAmoMsgIfNeeded(
                    mdAmo,
                    b
                )
            }?.subscribe({ bIsSaved: Boolean ->
                if (bIsSaved) {
                    // Dispatch happens only after the new push was saved, so a repeat of the same
                    // uid will take the duplicate branch.
                    dispatchAmoSms(
                        itAmoSMSf
                    )
                } else {
                    // Toasts must be shown on the main thread. The subscribe callback may run
                    // elsewhere, so the call is posted through runOnUiThread.
                    context.runOnUiThread {
                        Toast.makeText(this, getText(R.string.app_error_remove_spam), Toast.LENGTH_LONG).show()
                    }

                    //ждем 5 секунд
                    if (itAmoSMSf.messengerType.equals("0", true) || itAmoSMSf.messengerType.equals("1", true) || itAmoSMSf.messengerType.equals("2", true) || itAmoSMSf.messengerType.equals("3", true) || itAmoSMSf.messengerType.equals("4", true)) {
                        RetrofitFactory.instance.sendStatus2(
                            itAmoSMSf.id.toString(),
                            "1"
                        )

                        Observable.timer(5, TimeUnit.SECONDS).map { itAmoSMSf }
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ amoSms ->
                                sendAlreadySentReply(amoSms)
                            }) { e ->
                                logFlowError(e)
                            }
                    }

                    //заносим в статус-репорт
                    val sMessage = "Сообщение отправлялось ранее"
                    // This history entry passes no HistoryAdapter type argument, unlike the
                    // no-code and ignore-list entries, which pass one.
                    OneSignalCheckDubleUtils.instance.addStatusHistory(
                        itAmoSMSf.id.toString(),
                        DateTime.now().millis,
                        sMessage
                    )
                        .subscribe({ b ->
                            AppLog.instance.log(
                                TAG,
                                " - пуш сохранен = $b - "
                            )
                        }) { e ->
                            logSaveAmoPushError(e)
                        }
                }
                // Logged for both outcomes, after the dispatch or duplicate handling above has
                // been started.
                AppLog.instance.log("OneSignalCheckDuble", " - save = $bIsSaved -")
            }) { e ->
                logSaveAmoPushError(e)
            }
        }

        // Runs on every call, whichever duplicate branch was taken. It receives the record with
        // the status text built above.
        val realmStorage = ChatStorage()
        realmStorage.saveMessage(mdAmo)
    }

    /**
     * Handles the parts of the payload in this order: report the push id, save the config, process
     * the AmoSms, build the tap intent, post the generic notification, then run the type-specific
     * branch. The declared exception can only come from URLEncoder.encode in the TYPE_CHAT branch.
     */
    @Throws(UnsupportedEncodingException::class)
    fun process() {

        // Reports the push id back to the server. A success needs no action; an error is printed
        // and reported.
        pushData.pushId?.let {
            RetrofitFactory.instance
                .sendPushId2(it.toString()).subscribe(
                    {

                    }
                ) { e ->
                    e?.printStackTrace()
                    ErrorReporter.instance.report(
                        TAG + ".sendPushId", e
                    )
                }
        }

        // The config is saved with false as its second argument. The config notification is shown
        // only if the saved state enables notifications.
        pushData.config?.let {
            ConfigUtil.instance.saveConfig(it, false)
            if (ConfigUtil.instance.isNotificationEnabled()) {
                NotificationUtil(context).showConfigNotification(it.notificationTitle, it.notificationText)
            }
        }

        // The AmoSms is processed before any notification or type branch. Its status calls
        // therefore start whatever the push type is.
        pushData.amoSms?.let {
            processAmoSms(it)
        }

        // By default a tap opens StartActivity. It is a var because the TYPE_INFO branch can
        // replace it with a view-URL intent.
        var intent = Intent(context, StartActivity::class.java)
        pushData.action?.let {
            // The action string is mapped to a screen name and put under NotificationUtil's screen
            // key. An unknown action opens the history screen.
            intent.putExtra(NotificationUtil.instance.screenKey(), resolveActionTarget(it))
        }

        AppLog.instance.log(TAG, " - pushData?.type " + pushData.type + "  - ")

        // Every type except TYPE_INFO posts the OneSignal title and body here. This includes type
        // values with no when branch, such as 1. TYPE_INFO posts its own notification below.
        if (pushData.type != TYPE_INFO) notification.let { payload ->
            val ii = Random().nextInt(9990) + 10
            AppLog.instance.log(TAG, " - onNotificationProcessing - payload?.let let")
            NotificationUtil(context).showNotification(
                payload.getTitle(),
                payload.getBody(),
                PendingIntent.getActivity(context, ii, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
        }

        // A type with no branch here, such as 1 or any value above 6, only gets the generic
        // notification and the end log.
        when (pushData.type) {
            TYPE_INFO -> {
                AppLog.instance.log(TAG_ROUTE, " - when (pushData?.type) { = $TYPE_INFO = INFO - ")

                AppLog.instance.log(TAG, " - onNotificationProcessing - INFO")

                // The INFO notification draws its own request code in the same 10..9999 range.
                val ii = Random().nextInt(9990) + 10

                pushData.url?.let {
                    // The swap only affects the notification posted in this branch. The generic
                    // notification before the when block is skipped for INFO pushes.
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(it)
                }

                // This posts the only notification for an INFO push, using the intent as it stands
                // after the optional URL swap.
                notification.let { payload ->
                    AppLog.instance.log(TAG, " - onNotificationProcessing - payload?.let let")
                    NotificationUtil(context).showNotification(
                        payload.getTitle(),
                        payload.getBody(),
                        PendingIntent.getActivity(context, ii, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    )
                }

                // lastMessages are written with insertOrUpdate in a synchronous transaction. use
                // closes the Realm instance even if the write throws. markNewMessageAndNotify is
                // posted to the UI thread only after the transaction has committed.
                pushData.lastMessages?.let { messageList ->
                    messageList.messages?.let { list ->
                        AppLog.instance.log(TAG, " - onNotificationProcessing - last_messages let")

                        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { tempRealm -> tempRealm.insertOrUpdate(list) } }

                        context.runOnUiThread {
                            Messages.instance.markNewMessageAndNotify()
                        }
                    }
                }
            }
            TYPE_SILENT -> {
                AppLog.instance.log(TAG_ROUTE, " - when (pushData?.type) { = $TYPE_SILENT = SILENT - ")

                // A silent push reloads the config from the server only when it carries no AmoSms.
                // The saved config comes first, then AutoReplyMsgUtils counters are reset. Errors
                // are only printed.
                if (pushData.amoSms == null) {
                    // The request runs on the io scheduler, and the result callbacks run there
                    // too, because no observeOn is set.
                    RetrofitFactory.instance.getConfig()
                        .subscribeOn(Schedulers.io())
                        .subscribe({ b ->
                            //обновляем конфиг с сервера
                            ConfigUtil.instance.saveConfig(b)
                            AutoReplyMsgUtils.instance.resetCounters()
                        }) { e ->
                            e?.printStackTrace()
                        }
                }

                AppLog.instance.log(TAG, " - onNotificationProcessing - SILENT")
            }
            TYPE_CALL -> {
                AppLog.instance.log(TAG_ROUTE, " - when (pushData?.type) { = $TYPE_CALL = PUSH_CALL - ")
                AppLog.instance.log(TAG, " - onNotificationProcessing - PUSH_CALL")

                // The call record is stored first, then the UI event is posted, so listeners read
                // the stored row. The call notification follows in a separate let on the same
                // callPush.
                pushData.callPush?.let { md ->

                    Realm.getDefaultInstance().use { it.executeTransaction { tempRealm -> tempRealm.insertOrUpdate(md) } }

                    AppLog.instance.log("PushCallFragment", " - change status num = " + md.statusNum + " - isCalledByUser = " + md.isCalledByUser + " - date = " + md.date)

                    context.runOnUiThread {
                        Messages.instance.postPushCallEvent()
                    }

                    AppLog.instance.log(TAG, " - onNotificationProcessing - PUSH_CALL let")
                }

                pushData.callPush?.let {
                    NotificationUtil(context).showCallNotification(it)
                }
            }
            // This type has no handling beyond logging.
            TYPE_WHATSAPP -> {
                AppLog.instance.log(TAG_ROUTE, " - when (pushData?.type) { = $TYPE_WHATSAPP = PUSH_FOR_WHATSAPP - ")

                AppLog.instance.log(TAG, " PUSH_FOR_WHATSAPP ")
            }
            TYPE_CHAT -> {
                AppLog.instance.log(TAG_ROUTE, " - when (pushData?.type) { = $TYPE_CHAT = PUSH_CHAT_FOR_MESSENGER - ")

                val number = pushData.chatNumber
                val phone = pushData.chatPhone
                // A missing chat text is treated as an empty string.
                var text = pushData.chatText ?: ""

                // With the accessibility service active, the text goes through prepareText.
                // Otherwise only zero-width spaces (U+200B) are stripped.
                if (AccessibilityState.instance.isServiceActive()) {
                    text = AccessibilityState.instance.prepareText(text)
                } else {
                    text = text.replace("\u200b", "")
                }

                val url = "https://api.whatsapp.com/send?phone=" + phone?.replace("+", "") + "&text=" + URLEncoder.encode(text, "UTF-8")
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // FLAG_ACTIVITY_NEW_TASK is added on API 23 and below and on 26 and above. On API
                // 24 and 25 the intent is started without it.
                if (Build.VERSION.SDK_INT <= 23 || Build.VERSION.SDK_INT >= 26) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context?.startActivity(i)
            }
            TYPE_CHECK_WHATSAPP -> {
                AppLog.instance.log(TAG_ROUTE, " - when (pushData?.type) { = $TYPE_CHECK_WHATSAPP = CHECK_WHATSAPP - ")

                AppLog.instance.log(
                    TAG_ROUTE,
                    " - CHECK_WHATSAPP - number = " + pushData.checkNumber + " - text = " + pushData.checkText + " - messenger_type = " + pushData.checkMessengerType + " - "
                )

                // The check itself is delegated entirely to OneSignalUtils.checkWhatsApp, which
                // receives the whole PushData.
                OneSignalUtils(context).checkWhatsApp(pushData)
            }
        }

        AppLog.instance.log(TAG, " ----------------- ---------- <<<<<<<<<<<<<<<<<<")
        AppLog.instance.log(TAG, " - onNotificationProcessing - END - ")
    }

    /**
     * Maps the push action to a NotificationUtil screen name. Any unlisted action, including an
     * empty one, falls back to the history screen.
     */
    private fun resolveActionTarget(action: String): String {
        AppLog.instance.log(TAG, "Action: $action")
        return when (action) {
            "action_settings" -> {
                NotificationUtil.instance.screenSettings()
            }
            "action_history" -> {
                NotificationUtil.instance.screenHistory()
            }
            "action_push_call" -> {
                NotificationUtil.instance.screenPushCall()
            }
            "action_discount" -> {
                NotificationUtil.instance.screenDiscount()
            }
            "action_chat" -> {
                NotificationUtil.instance.screenChat()
            }
            "action_pattern" -> {
                NotificationUtil.instance.screenPattern()
            }
            else -> {
                NotificationUtil.instance.screenHistory()
            }
        }
    }

    /**
     * Log tags and push type codes. Type 1 has no constant, so a push of that type is handled by
     * no when branch.
     */
    companion object {
        private const val TAG = "PushDataUtil"
        private const val TAG_ROUTE = "PushDataUtil2"
        private const val TAG_AMO = "PushDataUtil3"

        private const val TYPE_INFO = 0
        private const val TYPE_SILENT = 2
        private const val TYPE_CALL = 3
        private const val TYPE_WHATSAPP = 4
        private const val TYPE_CHAT = 5
        private const val TYPE_CHECK_WHATSAPP = 6
    }

    // Проверка секретного кода в начале или в конце текста; найденный код вырезается из текста
    private fun checkCode(itAmoSMSf: AmoSms?): Boolean {
        var code: String
        val b: Boolean
        // When the code check is off, every push passes unchanged. When it is on with an empty
        // key, every push also passes unchanged. Otherwise an empty text fails, and the match is
        // case-insensitive but removes key.length characters. For example, key "ab" at position 0
        // turns "ABhello" into "hello", and at position 1 turns "helloAB" into "hello". Any other
        // position value fails.
        if (PrefHelper.instance.getBoolean(PrefHelper.Key.KEY_INTEGRATION_CHECK_SPEC_CODE_STATE)) {
            AppLog.instance.log("OneSignalCheckCode", " - проверка кодом требуется -")

            val key = PrefHelper.instance.getString(PrefHelper.Key.KEY_INTEGRATION_SPEC_CODE) ?: ""

            if (key == "") {
                b = true
                AppLog.instance.log("OneSignalCheckCode", " - проверка кодом: КОД ПУСТОЙ - bCanWork = $b - ")
            } else {
                code = itAmoSMSf?.text ?: ""

                if (code.isNotEmpty()) {

                    when (PrefHelper.instance.getSpecCodePosition()) {
                        0 -> { // в начале
                            b = code.startsWith(key, true)

                            if (b) {
                                code = code.removeRange(0, key.length)
                            }

                            AppLog.instance.log("OneSignalCheckCode", " - проверка кода в Начале - bCanWork = $b")
                        }
                        1 -> { // в конце
                            b = code.endsWith(key, true)

                            if (b) {
                                code = code.removeRange((code.length - key.length), code.length)
                            }

                            AppLog.instance.log("OneSignalCheckCode", " - проверка кода в КОНЦЕ - bCanWork = $b")
                        }
                        else -> {
                            b = false
                            AppLog.instance.log("OneSignalCheckCode", " - проверка кода ELSE - bCanWork = $b")
                        }
                    }

                    // The text is written back even when the match failed, but then it is
                    // unchanged. dispatchAmoSms reads the stripped text afterwards.
                    itAmoSMSf?.text = code

                } else {
                    b = false
                    AppLog.instance.log("OneSignalCheckCode", " - проверка кода ТЕКСТ амо ПУСТ - bCanWork = $b")
                }
            }

        } else {
            AppLog.instance.log(
                "OneSignalCheckCode",
                " - проверка кодом НЕ требуется -"
            )
            b = true
        }
        return b
    }

    /**
     * Emits false for a duplicate without touching storage. For a new push it emits whatever
     * saveAmoPush emits.
     */
    private fun saveNewAmoMsgIfNeeded(mdAmo: ChatMessageRecord, bIsNewAmoMsg: Boolean): Observable<Boolean> {
        AppLog.instance.log("OneSignalCheckDuble", " - isNewAmoMsg = $bIsNewAmoMsg -")
        return if (bIsNewAmoMsg) {
            OneSignalCheckDubleUtils.instance.saveAmoPush(mdAmo)
        } else {
            Observable.just(bIsNewAmoMsg)
        }
    }

    /**
     * Runs the code check, reports status, then routes by text prefix. A push that passes goes to
     * cashback, special patterns, pattern-only rejection or the messenger pipelines. A push that
     * fails is rejected with a delayed reply and a no-code history entry.
     */
    private fun dispatchAmoSms(itAmoSMSf: AmoSms) {
        if (checkCode(itAmoSMSf)) {

            // Status "1" is sent only when the id is set and the type is neither null, empty nor
            // "4".
            itAmoSMSf.id?.let { id ->
                val itTypeIs = itAmoSMSf.messengerType
                if (!itTypeIs.isNullOrEmpty()) {
                    if (itTypeIs == "4") {
                        //этот случай обрабатывается в обработчике OneSignal
                        AppLog.instance.log(TAG, " - itType = $itTypeIs - ")
                    } else {
                        RetrofitFactory.instance.sendStatus2(
                            id.toString(),
                            "1"
                        )
                    }
                }
            }

            //получаем текст из адаптивного пуша
            var sText = itAmoSMSf.text
            // A null text is routed as an empty string, so it reaches the template branch.
            if (sText == null) {
                sText = ""
            }

            // This check must stay before the "@" check below, because "@@@@cashback" also starts
            // with "@".
            if (sText.startsWith("@@@@cashback")) {
                CashbackSender(context).send(itAmoSMSf)
            } else {

                // Texts starting with "@", "$" or "%" all go to
                // IntegrationUtilsSendSpecialPattern, so no template is appended to them.
                if (sText.startsWith("@") || sText.startsWith("\$")) {
                    //отправка спец-шаблонов
                    IntegrationUtilsSendSpecialPattern(context).send(itAmoSMSf)
                } else {
                    if (sText.startsWith("%")) {
                        //отправка спец-шаблонов
                        IntegrationUtilsSendSpecialPattern(context).send(itAmoSMSf)
                    } else {
                        // дополняем сообщение текстом из конфига
                        val config = ConfigUtil.instance.getConfig()
                        // The config's templatePost is appended after a blank line. For example,
                        // "Hi" with template "Bye" becomes "Hi\n\nBye". The change is made on the
                        // AmoSms itself, so it reaches the work input data.
                        val sTemplatePost = config?.templatePost ?: ""

                        if (sTemplatePost.isNotEmpty()) {
                            itAmoSMSf.text = itAmoSMSf.text + "\n\n" + sTemplatePost
                        }

                        // In pattern-only mode, plain texts are not sent. Status "3" with the
                        // pattern-only reason follows after 5 seconds, and the notification is
                        // shown at once.
                        if (PrefHelper.instance.getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_ONLY_PATTERN)) {
                            AppLog.instance.log(TAG, " - Отправка только шаблоннов - ")

                            val pushId = itAmoSMSf.id.toString()

                            Observable.timer(5, TimeUnit.SECONDS).map { t: Long ->
                                pushId
                            }.observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ puhaId_string ->
                                    sendPatternOnlyReply(puhaId_string)
                                }) { e ->
                                    logFlowError(e)
                                }

                            NotificationUtil(context).showOnlyPatternNotification()
                        } else {
                            fNewOpenNewIntegration(itAmoSMSf)
                        }
                    }
                }
            }

        } else {
            //код не правильный

            AppLog.instance.log("OneSignalCheckCode", " - пуш НЕ прошел проверку кодом -")

            // If id is null, this is the string "null", and the replies below carry it.
            val pushId = itAmoSMSf.id.toString()

            val itTypeIs = itAmoSMSf.messengerType
            // Outside type "4", the failure is first reported as status "1". After 5 seconds it is
            // reported as status "3" with the spec-code reason.
            if (itTypeIs == "4") {
                //этот случай обрабатывается в обработчике OneSignal
                AppLog.instance.log(TAG, " - itType = $itTypeIs - ")
            } else {
                RetrofitFactory.instance.sendStatus2(
                    pushId,
                    "1"
                )
            }

            Observable.timer(5, TimeUnit.SECONDS)
                .map { passPuhaId(pushId, it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ puhaId_string ->
                    sendSpecCodeNotFoundReply(puhaId_string)
                }) { e ->
                    logFlowError(e)
                }

            //заносим в статус-репорт
            var sMessage = context.getString(R.string.integration_error_not_key)

            if (sMessage == null) {
                sMessage = "\n--------------\n" +
                        "Итоги отправки: Нет секретного кода \n----------"
            }

            // The failure is stored in the status history with the no-code type.
            OneSignalCheckDubleUtils.instance.addStatusHistory(pushId, DateTime.now().millis, sMessage, HistoryAdapter.typeNoCode()).subscribe({
                logScheduledTime()
            }) { e ->
                logSaveAmoPushError(e)
            }
        }
    }

    /**
     * Routes by messenger type. Types "0" and "4" run Rx pipelines that check the number, rewrite
     * it, build a Message and schedule work. Types "1" to "3" go to
     * OneSignalUtils.sendToMessenger. A null or empty type runs the pipeline in the else branch.
     * Any other value is only logged.
     */
    private fun fNewOpenNewIntegration(amoSms: AmoSms) {
        AppLog.instance.log(TAG_ROUTE, " - fNewOpenNewIntegration - ")
        AppLog.instance.log("SpecGetPackTest", " - text = " + amoSms.text + " - type = " + amoSms.messengerType + " - ")
        AppLog.instance.log("WorkManagerUtils", " - - - - - - - - - - - - - - - Пришел ПУШ - - - - - - - - - - - - - - - - - - - - - ")
        AppLog.instance.log("WorkManagerUtils", " - text = " + amoSms.text + " - type = " + amoSms.messengerType + " - ")
        AppLog.instance.log("WorkManagerUtils", " - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - ")

        // This id is the status id for the whole pipeline and becomes both id and sendId of the
        // Message.
        val integrationId = amoSms.id.toString()

        if (!amoSms.messengerType.isNullOrEmpty()) {
            AppLog.instance.log(TAG_ROUTE, " - amoSms.messenger_type not null  = " + amoSms.messengerType + "- ")

            when (amoSms.messengerType) {
                "0" -> {
                    AppLog.instance.log(TAG_ROUTE, " - when (amoSms.messenger_type) { = 0 - ")

                    // The pipeline zips the single AmoSms with the first value from isNotBlocked.
                    // If that source emits nothing, nothing is scheduled. Each filter that fails
                    // ends the chain without an error. The checks run on the computation
                    // scheduler, and enqueueOneSignalWork runs on the main thread.
                    Observable.just(amoSms)
                        .zipWith(
                            BlackListUtil.instance.isNotBlocked(amoSms.number ?: "")
                        ) { amoSmsIt: AmoSms, bHasInBlackList: Boolean ->
                            checkIgnoreListAndWrap(integrationId, amoSmsIt, bHasInBlackList)
                        }.filter { pair -> pair.first }
                        .map { pair -> pair.second }
                        .filter { amoSmsIt -> checkMessengerLimitDelayed(integrationId, amoSmsIt) }
                        .map { amoSmsIt -> normalizePhoneNumber(amoSmsIt) }
                        .filter { amoSmsIt -> acceptAmoSms(amoSmsIt) }
                        .map { amoSmsIt -> buildPushMessage(integrationId, amoSmsIt) }
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { m -> enqueueOneSignalWork(m) },
                            { e -> logAmoCrmError(e) }
                        )
                }
                "1" -> {
                    AppLog.instance.log(TAG_ROUTE, " - when (amoSms.messenger_type) { = 1 - ")

                    // Types "1", "2" and "3" are handled identically. No status is reported from
                    // here.
                    val oneSig = OneSignalUtils(context)
                    oneSig.sendToMessenger(amoSms)
                }
                "2" -> {
                    AppLog.instance.log(TAG_ROUTE, " - when (amoSms.messenger_type) { = 2 - ")

                    val oneSig = OneSignalUtils(context)
                    oneSig.sendToMessenger(amoSms)
                }
                "3" -> {
                    AppLog.instance.log(TAG_ROUTE, " - when (amoSms.messenger_type) { = 3 - ")

                    val oneSig = OneSignalUtils(context)
                    oneSig.sendToMessenger(amoSms)
                }
                "4" -> {
                    AppLog.instance.log(TAG_ROUTE, " - when (amoSms.messenger_type) { = 4 - ")

                    // Type "4" adds a subscription check, an integration switch and the contact
                    // filter, in that order. Each one that fails sends its own delayed status "3".
                    // The message is built with typeIncPush 4 and goes to the
                    // WorkManagerAmoOnlySms worker.
                    Observable.just(amoSms)
                        .zipWith(
                            BlackListUtil.instance.isNotBlocked(amoSms.number ?: "")
                        ) { amoSmsIt: AmoSms, bHasInBlackList: Boolean ->
                            checkIgnoreListAndWrap(integrationId, amoSmsIt, bHasInBlackList)
                        }.filter { pair -> pair.first }
                        .map { pair -> pair.second }
                        .filter { amoSmsIt -> checkSubscriptionDelayed(integrationId, amoSmsIt) }
                        .filter { amoSmsIt -> checkIntegrationEnabled(integrationId, amoSmsIt) }
                        .map { amoSmsIt -> normalizePhoneNumber(amoSmsIt) }
                        .filter { amoSmsIt -> checkPhoneFilter(integrationId, amoSmsIt) }
                        .map { amoSmsIt -> buildPushMessageType4(integrationId, amoSmsIt) }
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { m -> enqueueAmoOnlySmsWork(m) },
                            { e -> logAmoCrmError(e) }
                        )
                }
                null -> {
                    AppLog.instance.log(TAG_ROUTE, " - when (amoSms.messenger_type) { = null - ")

                    Observable.just(amoSms)
                        .zipWith(
                            BlackListUtil.instance.isNotBlocked(amoSms.number ?: "")
                        ) { amoSmsIt: AmoSms, bHasInBlackList: Boolean ->
                            checkIgnoreListAndWrap(integrationId, amoSmsIt, bHasInBlackList)
                        }.filter { pair -> pair.first }
                        .map { pair -> pair.second }
                        .filter { amoSmsIt -> checkMessengerLimitB(integrationId, amoSmsIt) }
                        .map { amoSmsIt -> normalizeRussianPhone(amoSmsIt) }
                        .filter { amoSmsIt -> acceptAmoSms(amoSmsIt) }
                        .map { amoSmsIt -> buildPushMessageWithPuha(integrationId, amoSmsIt) }
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { m -> enqueueOneSignalWorkC(m) },
                            { e -> logAmoCrmError(e) }
                        )
                }
                else -> {
                    // Unknown non-empty types are only logged. No status is sent and nothing is
                    // scheduled.
                    AppLog.instance.log(TAG, " - When ElseEEEEEEEEEE - ")
                }
            }
        } else {
            AppLog.instance.log(TAG_ROUTE, " - amoSms.messenger_type is NULL  = " + amoSms.messengerType + "- ")

            // A null or empty type uses checkMessengerLimitB, which drops the push without a
            // status reply. It applies the plus-prefix rule for numbers starting with 7 and builds
            // the message with typeIncPush -4.
            Observable.just(amoSms)
                .zipWith(
                    BlackListUtil.instance.isNotBlocked(amoSms.number ?: "")
                ) { amoSmsIt: AmoSms, bHasInBlackList: Boolean ->
                    checkIgnoreListAndWrap(integrationId, amoSmsIt, bHasInBlackList)
                }.filter { pair -> pair.first }
                .map { pair -> pair.second }
                .filter { amoSmsIt -> checkMessengerLimitB(integrationId, amoSmsIt) }
                .map { amoSmsIt -> normalizeRussianPhone(amoSmsIt) }
                .filter { amoSmsIt -> acceptAmoSms(amoSmsIt) }
                .map { amoSmsIt -> buildPushMessageError(integrationId, amoSmsIt) }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { m -> enqueueOneSignalWorkB(m) },
                    { e -> logAmoCrmError(e) }
                )
        }
    }

    // Для номера не из игнор-списка пропускает пуш дальше, иначе сообщает об ошибке
    private fun checkIgnoreListAndWrap(integrationId: String, amoSms: AmoSms, bHasInBlackList: Boolean): Pair<Boolean, AmoSms> {
        // The flag holds the isNotBlocked result, so false means the number is blocked. The status
        // "3" reply is delayed 5 seconds on the timer's default computation scheduler, and the
        // history entry is written at once.
        if (!bHasInBlackList) {
            Observable.timer(5, TimeUnit.SECONDS)
                .subscribe({
                    RetrofitFactory.instance.sendStatus2(
                        integrationId,
                        "3",
                        context.getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist)
                    )
                }) { e ->
                    logFlowError(e)
                }

            //заносим в статус-репорт
            val sMessage = context.getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist)
                ?: "Ошибка отправки, номер в игнор списке."

            OneSignalCheckDubleUtils.instance.addStatusHistory(amoSms.id.toString(), DateTime.now().millis, sMessage, HistoryAdapter.typeError()).subscribe({
                logScheduledTime()
            }) { e ->
                logStatusHistoryError(e)
            }
        }
        // The original flag is returned with the push so the following filter can drop blocked
        // numbers.
        return Pair(bHasInBlackList, amoSms)
    }

    private fun checkMessengerLimitDelayed(integrationId: String, amoSms: AmoSms): Boolean {
        // When the limit counter refuses, status "3" with the limit reason is sent 5 seconds later
        // on the main thread, and false drops the push.
        val result = CheckCounterMessengerLimit.instance.canSend(context, integrationId)

        if (!result) {
            Observable.timer(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    RetrofitFactory.instance.sendStatus2(
                        integrationId,
                        "3",
                        context.getString(R.string.errors_one_signal_old_integration_limit_messages)
                    )
                }) { e ->
                    logFlowError(e)
                }
        }
        return result
    }

    private fun checkMessengerLimitB(integrationId: String, amoSms: AmoSms): Boolean {
        // Same limit check, but without any status reply.
        return CheckCounterMessengerLimit.instance.canSend(context, integrationId)
    }

    private fun checkSubscriptionDelayed(integrationId: String, amoSms: AmoSms): Boolean {
        // Here a subscription means the accessibility service is active. Without it, status "3"
        // with the not-subscribed reason follows after 5 seconds.
        val bIsSubPush = AccessibilityState.instance.isServiceActive()

        if (!bIsSubPush) {
            Observable.timer(5, TimeUnit.SECONDS)
                .subscribe({
                    RetrofitFactory.instance.sendStatus2(
                        integrationId,
                        "3",
                        context.getString(R.string.errors_one_signal_chats_incpush_not_sub)
                    )
                }) { e ->
                    logFlowError(e)
                }
        }

        return bIsSubPush
    }

    private fun checkIntegrationEnabled(integrationId: String, amoSms: AmoSms): Boolean {
        // The INTEGRATION preference switches this path. When it is off, a delayed status "3" is
        // sent, and a toast is shown too if the KEY_CHAT_AMO_STATE preference is set.
        val bIsSubPush = PrefHelper.instance.getBoolean(PrefHelper.Key.INTEGRATION)

        if (!bIsSubPush) {
            Observable.timer(5, TimeUnit.SECONDS)
                .subscribe({
                    RetrofitFactory.instance.sendStatus2(
                        integrationId,
                        "3",
                        context.getString(R.string.errors_one_signal_chats_incpush_chat_of)
                    )
                }) { e ->
                    logFlowError(e)
                }

            if (PrefHelper.instance.getBoolean(PrefHelper.Key.KEY_CHAT_AMO_STATE)) {
                context.runOnUiThread {
                    Toast.makeText(this, getText(R.string.integration_error_is_off), Toast.LENGTH_LONG).show()
                }
            }
        }

        return bIsSubPush
    }

    private fun checkPhoneFilter(integrationId: String, amoSms: AmoSms): Boolean {
        val contactFilter = ContactFilter()

        // A missing number is checked as an empty string. A refused number gets a delayed status
        // "3" with the send-error prefix text.
        val bIsSubPush = contactFilter.isAllowed(amoSms.number ?: "")

        if (!bIsSubPush) {
            Observable.timer(5, TimeUnit.SECONDS)
                .subscribe({
                    RetrofitFactory.instance.sendStatus2(
                        integrationId,
                        "3",
                        context.getString(R.string.integration_send_error_prefix)
                    )
                }) { e ->
                    logFlowError(e)
                }
        }

        return bIsSubPush
    }

    private fun normalizePhoneNumber(it: AmoSms): AmoSms {
        // The number is rewritten through PrefixUtil. A null number is left as it is.
        it.number?.let { sPhone ->
            it.number = PrefixUtil.instance.applyPrefix(sPhone)
        }

        return it
    }

    // Номерам, начинающимся с 7, при включённой настройке дописывается "+"
    private fun normalizeRussianPhone(it: AmoSms): AmoSms {
        it.number?.let { sPhone ->
            it.number = PrefixUtil.instance.applyPrefix(sPhone)
        }

        val number = it.number ?: ""

        // After the prefix step, "7123" becomes "+7123" when the setting is on. A number that
        // already starts with "+" does not start with 7, so it is left unchanged.
        if (PrefHelper.instance.isAddPlusToRussianNumbers() && number.startsWith("7", true)) {
            it.number = "+$number"
        }

        return it
    }

    private fun acceptAmoSms(it: AmoSms): Boolean {
        val bCanSend = true

        return bCanSend
    }

    /**
     * The builders copy the number into both number and name. Here typeIncPush is 0, type "4" uses
     * 4, and the null or empty type uses -4. callId, fromSim and created are not set by any
     * builder, so the work data carries the Message defaults for them.
     */
    private fun buildPushMessage(integrationId: String, amoSms: AmoSms): Message {
        val m = Message()
        m.number = amoSms.number
        m.name = amoSms.number
        m.text = amoSms.text
        m.fromPush = true
        m.fromPushNew = true
        m.id = integrationId
        m.typeIncPush = 0
        m.sendId = integrationId
        m.type = MessagesUtil.MessageType.typePush()
        return m
    }

    private fun buildPushMessageType4(integrationId: String, amoSms: AmoSms): Message {
        val m = Message()
        m.number = amoSms.number
        m.name = amoSms.number
        m.text = amoSms.text
        m.fromPush = true
        m.fromPushNew = true
        m.id = integrationId
        m.typeIncPush = 4
        m.sendId = integrationId
        m.type = MessagesUtil.MessageType.typePush()
        return m
    }

    /**
     * Same fields and values as buildPushMessageWithPuha. The two differ only in the order of
     * assignment.
     */
    private fun buildPushMessageError(integrationId: String, amoSms: AmoSms): Message {
        val m = Message()
        m.sendId = integrationId
        m.number = amoSms.number
        m.name = amoSms.number
        m.text = amoSms.text
        m.fromPush = true
        m.fromPushNew = true
        m.id = integrationId
        m.typeIncPush = -4
        m.type = MessagesUtil.MessageType.typePush()
        return m
    }

    private fun buildPushMessageWithPuha(integrationId: String, amoSms: AmoSms): Message {
        val m = Message()
        m.number = amoSms.number
        m.name = amoSms.number
        m.text = amoSms.text
        m.fromPush = true
        m.fromPushNew = true
        m.id = integrationId
        m.typeIncPush = -4
        // Every builder sets sendId, which the enqueue step passes to saveScheduledTime.
        m.sendId = integrationId
        m.type = MessagesUtil.MessageType.typePush()
        return m
    }

    /**
     * Packs the Message into work input data, delays the worker until the time TimeProvider
     * returns, enqueues it, and records that time under sendId.
     */
    private fun enqueueOneSignalWork(m: Message) {
        val data: Data = Data.Builder()
            .putString("KEY_NUMBER", m.number)
            .putString("KEY_NAME", m.name)
            .putString("KEY_TEXT", m.text)
            .putString("KEY_ID", m.id)
            .putString("KEY_CALLID", m.callId)
            .putString("KEY_FROMSIM", m.fromSim)
            .putBoolean("KEY_FROM_PUSH", m.fromPush)
            .putBoolean("KEY_FROM_PUSHNEW", m.fromPushNew)
            .putLong("KEY_CREATED", m.created)
            .putInt("KEY_TYPE_INCPUSH", m.typeIncPush)
            .build()
        AppLog.instance.log("WorkManagerForSms_OneS", "Запуск OneSignal Work")

        // задержка запуска: от текущего момента до запланированного времени
        val sDateTimeLastTime = PrefHelper.instance.getString(PrefHelper.Key.KEY_LAST_TIME_ALARM_B) ?: "10000"
        val sDateTimesTime1 = TimeProvider.instance.getTime()
        val sDateTimesTimeDelay = DateTime.now().millis
        // The delay is the scheduled time minus now. For example, if getTime returns now plus
        // 30000, the work starts about 30000 ms later.
        val sDateTimesTime2 = sDateTimesTime1 - sDateTimesTimeDelay

        val sDate1 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTimeDelay)
        val sDate2 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimeLastTime.toLong())
        val sDate3 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTime1)
        val sDate4 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTime2)

        AppLog.instance.log(
            "TestDateWork",
            "\n ------------------" +
                    "\n - Date Now          = $sDate1 - " +
                    "\n - sDateTimeLastTime = $sDate2 - " +
                    "\n - sDateTimesTime1   = $sDate3 " +
                    "\n - sDateTimesTime2   = $sDate4 " +
                    "\n - open in sec       = $sDateTimesTime2 " +
                    "\n ------------------"
        )

        // Each request carries the shared OneSignal send tag, so all four enqueue methods place
        // their work under the same tag.
        val request = OneTimeWorkRequest.Builder(WorkManagerOneSignalRec::class.java).setInputData(data)
            .addTag(WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name ?: "WorkManager_OneSignalSendSMS")
            .setInitialDelay(sDateTimesTime2, TimeUnit.MILLISECONDS)
            .build()

        WorkManager.getInstance(context).enqueue(request)

        // The absolute scheduled time is stored, not the delay. Its result is only logged.
        OneSignalCheckDubleUtils.instance.saveScheduledTime(m.sendId, sDateTimesTime1).subscribe(
            { b ->
                AppLog.instance.log(
                    TAG,
                    " - пуш время планирования it = $b - "
                )
            }) { e ->
            logSaveAmoPushError(e)
        }
    }

    /**
     * Identical to enqueueOneSignalWork except for the success log. It is used by the null or
     * empty type branch.
     */
    private fun enqueueOneSignalWorkB(m: Message) {
        val data: Data = Data.Builder()
            .putString("KEY_NUMBER", m.number)
            .putString("KEY_NAME", m.name)
            .putString("KEY_TEXT", m.text)
            .putString("KEY_ID", m.id)
            .putString("KEY_CALLID", m.callId)
            .putString("KEY_FROMSIM", m.fromSim)
            .putBoolean("KEY_FROM_PUSH", m.fromPush)
            .putBoolean("KEY_FROM_PUSHNEW", m.fromPushNew)
            .putLong("KEY_CREATED", m.created)
            .putInt("KEY_TYPE_INCPUSH", m.typeIncPush)
            .build()
        AppLog.instance.log("WorkManagerForSms_OneS", "Запуск OneSignal Work")

        val sDateTimeLastTime = PrefHelper.instance.getString(PrefHelper.Key.KEY_LAST_TIME_ALARM_B) ?: "10000"
        val sDateTimesTime1 = TimeProvider.instance.getTime()
        val sDateTimesTimeDelay = DateTime.now().millis
        val sDateTimesTime2 = sDateTimesTime1 - sDateTimesTimeDelay

        val sDate1 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTimeDelay)
        val sDate2 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimeLastTime.toLong())
        val sDate3 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTime1)
        val sDate4 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTime2)

        AppLog.instance.log(
            "TestDateWork",
            "\n ------------------" +
                    "\n - Date Now          = $sDate1 - " +
                    "\n - sDateTimeLastTime = $sDate2 - " +
                    "\n - sDateTimesTime1   = $sDate3 " +
                    "\n - sDateTimesTime2   = $sDate4 " +
                    "\n - open in sec       = $sDateTimesTime2 " +
                    "\n ------------------"
        )

        val request = OneTimeWorkRequest.Builder(WorkManagerOneSignalRec::class.java).setInputData(data)
            .addTag(WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name ?: "WorkManager_OneSignalSendSMS")
            .setInitialDelay(sDateTimesTime2, TimeUnit.MILLISECONDS)
            .build()

        WorkManager.getInstance(context).enqueue(request)

        OneSignalCheckDubleUtils.instance.saveScheduledTime(m.sendId, sDateTimesTime1).subscribe(
            { b ->
                logScheduledTime()
            }) { e ->
            logSaveAmoPushError(e)
        }
    }

    /**
     * Identical to enqueueOneSignalWorkB apart from a longer debug log. It is used by the null
     * when-branch.
     */
    private fun enqueueOneSignalWorkC(m: Message) {
        val data: Data = Data.Builder()
            .putString("KEY_NUMBER", m.number)
            .putString("KEY_NAME", m.name)
            .putString("KEY_TEXT", m.text)
            .putString("KEY_ID", m.id)
            .putString("KEY_CALLID", m.callId)
            .putString("KEY_FROMSIM", m.fromSim)
            .putBoolean("KEY_FROM_PUSH", m.fromPush)
            .putBoolean("KEY_FROM_PUSHNEW", m.fromPushNew)
            .putLong("KEY_CREATED", m.created)
            .putInt("KEY_TYPE_INCPUSH", m.typeIncPush)
            .build()
        AppLog.instance.log("WorkManagerForSms_OneS", "Запуск OneSignal Work")

        val sDateTimeLastTime = PrefHelper.instance.getString(PrefHelper.Key.KEY_LAST_TIME_ALARM_B) ?: "10000"
        val sDateTimesTime1 = TimeProvider.instance.getTime()
        val sDateTimesTimeDelay = DateTime.now().millis
        val sDateTimesTime2 = sDateTimesTime1 - sDateTimesTimeDelay

        val sDate1 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTimeDelay)
        val sDate2 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimeLastTime.toLong())
        val sDate3 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTime1)
        val sDate4 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTime2)

        AppLog.instance.log(
            "TestDateWork",
            "\n ------------------" +
                    "\n - Date Now          = $sDate1 - " +
                    "\n - sDateTimeLastTime = $sDate2 - " +
                    "\n - sDateTimesTime1   = $sDate3 " +
                    "\n - sDateTimesTime2   = $sDate4 " +
                    "\n ---------------------------------------" +
                    "\n - open in sec       = $sDateTimesTime2 " +
                    "\n - open in           = $sDate3 " +
                    "\n - сейчас            = $sDate1 - " +
                    "\n ------------------"
        )

        val request = OneTimeWorkRequest.Builder(WorkManagerOneSignalRec::class.java).setInputData(data)
            .addTag(WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name ?: "WorkManager_OneSignalSendSMS")
            .setInitialDelay(sDateTimesTime2, TimeUnit.MILLISECONDS)
            .build()

        WorkManager.getInstance(context).enqueue(request)

        OneSignalCheckDubleUtils.instance.saveScheduledTime(m.sendId, sDateTimesTime1).subscribe(
            { b ->
                logScheduledTime()
            }) { e ->
            logSaveAmoPushError(e)
        }
    }

    /**
     * Same scheduling as the other enqueue methods, but it starts the WorkManagerAmoOnlySms worker
     * for type "4" pushes.
     */
    private fun enqueueAmoOnlySmsWork(m: Message) {
        val data: Data = Data.Builder()
            .putString("KEY_NUMBER", m.number)
            .putString("KEY_NAME", m.name)
            .putString("KEY_TEXT", m.text)
            .putString("KEY_ID", m.id)
            .putString("KEY_CALLID", m.callId)
            .putString("KEY_FROMSIM", m.fromSim)
            .putBoolean("KEY_FROM_PUSH", m.fromPush)
            .putBoolean("KEY_FROM_PUSHNEW", m.fromPushNew)
            .putLong("KEY_CREATED", m.created)
            .putInt("KEY_TYPE_INCPUSH", m.typeIncPush)
            .build()
        AppLog.instance.log("WorkManagerForSms_OneS", "Запуск OneSignal Work")

        val sDateTimeLastTime = PrefHelper.instance.getString(PrefHelper.Key.KEY_LAST_TIME_ALARM_B) ?: "10000"
        val sDateTimesTime1 = TimeProvider.instance.getTime()
        val sDateTimesTimeDelay = DateTime.now().millis
        val sDateTimesTime2 = sDateTimesTime1 - sDateTimesTimeDelay

        val sDate1 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTimeDelay)
        val sDate2 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimeLastTime.toLong())
        val sDate3 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTime1)
        val sDate4 = DateTimeFormat.forPattern("HH:mm:ss").print(sDateTimesTime2)

        AppLog.instance.log(
            "TestDateWork",
            "\n ------------------" +
                    "\n - Date Now          = $sDate1 - " +
                    "\n - sDateTimeLastTime = $sDate2 - " +
                    "\n - sDateTimesTime1   = $sDate3 " +
                    "\n - sDateTimesTime2   = $sDate4 " +
                    "\n - open in sec       = $sDateTimesTime2 " +
                    "\n ------------------"
        )

        val request = OneTimeWorkRequest.Builder(WorkManagerAmoOnlySms::class.java).setInputData(data)
            .addTag(WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name ?: "WorkManager_OneSignalSendSMS")
            .setInitialDelay(sDateTimesTime2, TimeUnit.MILLISECONDS)
            .build()

        WorkManager.getInstance(context).enqueue(request)

        OneSignalCheckDubleUtils.instance.saveScheduledTime(m.sendId, sDateTimesTime1).subscribe(
            { b ->
                logScheduledTime()
            }) { e ->
            logSaveAmoPushError(e)
        }
    }

    /**
     * Maps the timer tick to the push id. The tick value is ignored.
     */
    private fun passPuhaId(pushId: String, it: Long): String {
        return pushId
    }

    /**
     * Sends status "3" with the pattern-only reason. A null id sends nothing.
     */
    private fun sendPatternOnlyReply(puhaId_string: String?) {
        if (puhaId_string != null) {
            RetrofitFactory.instance.sendStatus2(
                puhaId_string,
                "3",
                context.getString(R.string.errors_one_signal_only_patternsend)
            )
        }
    }

    /**
     * Sends status "3" with the spec-code-not-found reason. A null id sends nothing.
     */
    private fun sendSpecCodeNotFoundReply(puhaId_string: String?) {
        if (puhaId_string != null) {
            RetrofitFactory.instance.sendStatus2(
                puhaId_string,
                "3",
                context?.getString(R.string.errors_one_signal_spec_code_not_found)
            )
        }
    }

    /**
     * Sends status "3" with a fixed already-sent text under the push id. A null push sends
     * nothing.
     */
    private fun sendAlreadySentReply(it: AmoSms?) {
        if (it != null) {
            RetrofitFactory.instance.sendStatus2(
                it.id.toString(),
                "3",
                "Сообщение отправлялось ранее"
            )
        }
    }

    private fun logScheduledTime() {
        AppLog.instance.log(
            TAG,
            " - пуш время планирования - "
        )
    }

    /**
     * Used for errors from the delayed status timers. It reports under the bare class tag.
     */
    private fun logFlowError(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.instance.report(TAG, e)
    }

    /**
     * Used for failures to write the ignore-list history entry.
     */
    private fun logStatusHistoryError(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.instance.report(
            TAG + "_addStatusHistory", e
        )
    }

    /**
     * Shares the saveAmoPush tag with the save, history and scheduled-time calls, so the report
     * does not say which one failed.
     */
    private fun logSaveAmoPushError(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.instance.report(TAG + "saveAmoPush", e)
    }

    /**
     * Reports failures from any of the messenger pipelines under one tag.
     */
    private fun logAmoCrmError(e: Throwable) {
        e?.printStackTrace()
        ErrorReporter.instance.report(TAG + ".smsFromAmoCRM", e)
    }
}
