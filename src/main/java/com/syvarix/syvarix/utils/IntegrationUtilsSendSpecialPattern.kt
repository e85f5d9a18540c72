/*
 * Takes an incoming push message, reads the tags in its text and sends the templates they name
 * through a messenger and by SMS. It keeps a per-message report and sends that report back at the
 * end. fublya runs the message through a blacklist check, a premium check and a chat preference,
 * parses it with SpecialPatternParser and stores the result in TestSendMessageMessenger under the
 * message id. processPendingSend and reportSendState look that report up by the same id string and
 * move it on one step per call. Once every tag list is empty, sendFinalReport posts the summary
 * and the entry is removed, so later calls with that id return at once.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.HistoryPushAdapter
import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.local.TestSendMessageMessenger
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.service.OneSignalPush
import com.syvarix.syvarix.service.SendMessengerUtils
import com.syvarix.syvarix.service.WorkManagerAmoOnlySms
import com.syvarix.syvarix.service.WorkManagerKey
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import org.joda.time.DateTime
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Holds only the Context. All send state lives in the reports kept by TestSendMessageMessenger, so
 * an instance can be created per call and any instance can continue a report that another one
 * started.
 */
class IntegrationUtilsSendSpecialPattern(val context: Context)
{


    /**
     * Runs the checks in a fixed order: blacklist, then premium, then the chat preference. A
     * failing check drops the message and, five seconds later, sends status "3" with a reason for
     * the message id. The chain subscribes on the io scheduler and delivers the stored report on
     * the main thread, where processPendingSend starts sending.
     */
    fun fublya(amoSms: MessengerMessage) {
        val amoDebugNumber = amoSms.text
        val amoDebugNum = amoSms.number
        // zipWith pairs the message with the single Boolean from the blacklist check, and a
        // missing number is checked as an empty string. The pair carries the flag so the filter
        // below can drop blacklisted numbers while the refusal side effects run inside the zip
        // function.
        Observable.just(amoSms).zipWith(BlackListUtil.getInstanceLazy().isNumberNotInBlackList(amoSms.number
                ?: ""),
                BiFunction<MessengerMessage, Boolean, Pair<Boolean, MessengerMessage>> { amoSmsIt, xBool ->
                    if (!xBool) {
                        // The status call waits five seconds and is skipped when the message has
                        // no id; its errors go to OneSignalErrorReporter.
                        Observable.timer(5, TimeUnit.SECONDS)
                                .subscribe({ xLong ->
                                    val incrPushMsngrIdLongId = amoSmsIt.id
                                    if (incrPushMsngrIdLongId != null)
                                        ApiClient.getInstance().sendStatus2(incrPushMsngrIdLongId.toString(), "3",
                                                context.getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist))
                                },
                                        OneSignalErrorReporter

                                )
                        // The refusal text is also written to the push history as an error entry
                        // through checkDuplicate, keyed by the message id string.
                        val xMsg = context.getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist) ?: "Ошибка отправки, номер в игнор списке."
                        val xPushId = amoSmsIt.id.toString()
                        val xTimestamp = DateTime.now().millis
                        val xDupl = HistoryPushAdapter.TYPE_ERROR
                        OneSignalCheckDubleUtils.getInstance().checkDuplicate(xPushId, xTimestamp, xMsg, xDupl)
                                .subscribe(PushScheduleLogger,
                                        AmoPushErrorReporter)
                    }
                    // true means the number is not blacklisted, and only those pairs pass the next
                    // filter.
                    xBool to amoSmsIt
                }
        ) //Номер не в черном списке.
                .filter { xBool -> xBool.first }
                .map { xPair -> xPair.second }
                .filter {
                    // Without premium, the status is reported after five seconds, a text
                    // notification is shown at once, and the message stops here.
                    val xValue = SendLimitChecker.isPremium()
                    if (!xValue) {
                        val message = context.getString(R.string.need_premium_for_send_pattern)
                        Observable.timer(5, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ xLong ->
                                    val incrPushMsngrIdLongId = amoSms.id
                                    if (incrPushMsngrIdLongId != null)
                                        ApiClient.getInstance().sendStatus2(incrPushMsngrIdLongId.toString(), "3", message)
                                },
                                        SendErrorReporter)
                        NotificationUtil(context).showTextNotification(message)
                    }
                    xValue
                }
                .filter {
                    // The KEY_CHAT_AMO_STATE preference switches this whole flow. When it is off,
                    // the same delayed status and notification run and the message is dropped.
                    val isEnable = PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_CHAT_AMO_STATE)
                    if (!isEnable) {
                        val message = context.getString(R.string.errors_one_signal_chats_incpush_chat_of)
                        Observable.timer(5, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ xLong ->
                                    val incrPushMsngrIdLongId = amoSms.id
                                    if (incrPushMsngrIdLongId != null)
                                        ApiClient.getInstance().sendStatus2(incrPushMsngrIdLongId.toString(), "3", message)
                                },
                                        StackTraceLogger)
                        NotificationUtil(context).showTextNotification(message)
                    }
                    isEnable
                }
                .map(SpecialPatternParser(amoSms))
                .map(TestSendConsumer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { mdIntegraMsg ->
                            AppLog.logger.error("IntegrationUtilsSend", " - Добавлена новая партия - it = $mdIntegraMsg")
                            // The report's message id is the key TestSendConsumer stored it under.
                            // When the id is null the report was never stored, and
                            // processPendingSend returns when its key has no report.
                            val sidForSend = mdIntegraMsg.message?.id ?: -404
                            processPendingSend(sidForSend.toString())
                        },
                        { ex ->
                            context.runOnUiThread {
                            }
                            // An error from any step, including the checks and the parser, ends
                            // the chain here and is only logged; no status is sent for it.
                            ex?.printStackTrace()
                            AppLogger.CrashReporter.logError("IntegrationUtilsSend.smsFromAmoCRM", ex)
                        }
                )
    }

    /**
     * Advances one report by a single step, looking it up by the message id string; a missing
     * report makes it return silently. A pending single SMS template is queued first, then a
     * pending messenger template is sent. Only when no messenger template waits does it choose
     * between the next messenger tag, the SMS tags and the final report.
     */
    fun processPendingSend(sidForSend: String) {
        val mdIntegraMsg = TestSendMessageMessenger.getInstance().getIntegraByKey(sidForSend) ?: return
        // The SMS template counts as both total and sent before it is queued with a one-second
        // delay. The field is then cleared so a later call does not queue it again.
        if (mdIntegraMsg.smsTemplate != null) { //Добавили СМС шаблон в очередь.
            mdIntegraMsg.smsTotal = mdIntegraMsg.smsTotal + 1
            mdIntegraMsg.smsSent = mdIntegraMsg.smsSent + 1
            val xSmsMessage = mdIntegraMsg.smsTemplate
            enqueueSmsWork(xSmsMessage!!, 1)
            mdIntegraMsg.smsTemplate = null
        }
        // Sending a messenger template marks the report finished, and later calls use that flag to
        // take the finished branch below.
        if (mdIntegraMsg.whatsAppTemplate != null) { //Добавили WhatsApp сообщение в отправку.
            mdIntegraMsg.finished = true
            mdIntegraMsg.totalCount = mdIntegraMsg.totalCount + 1
            val sendMessengerUtils = SendMessengerUtils(context)

            //Отправка сообщения.
            sendMessengerUtils.sendByMessageType(mdIntegraMsg.whatsAppTemplate!!, SendMessengerUtils.getTypeIntegra())
            mdIntegraMsg.whatsAppTemplate = null
        } else {
            // The stored message's id and number feed the SMS sending; a null message gives -404
            // and an empty number.
            val xAmoMessage = mdIntegraMsg.message
            val xMdelName = xAmoMessage?.id ?: -404
            val xPhone = xAmoMessage?.number ?: ""
            val hasActiveSubscription = SendLimitChecker.hasActiveSubscription()
            AppLog.logger.error("TESTSENDSTATUS", "- mdIntegraMsg.sIdPatternMsngrWhtp.size = " + mdIntegraMsg.smsPatterns.size + ". -  vibr =  = " + mdIntegraMsg.namePatterns.size)
            // Messenger tags remain while either the '@' list (smsPatterns) or the '%' list
            // (namePatterns) has entries. The infix or/and here work on plain Boolean values.
            val hasPendingSendLeft = mdIntegraMsg.smsPatterns.isNotEmpty() or mdIntegraMsg.namePatterns.isNotEmpty()
            // Messenger tags are sent in this branch only with an active subscription. The flag is
            // passed on so LimitFlagApplier can mark a found message with it.
            if (hasPendingSendLeft and hasActiveSubscription) { //Есть что отправлять и активная подписка.
                fSendMessengerv2(mdIntegraMsg, hasActiveSubscription)
            } else {
                // A finished report with SMS tags goes to fSendSMS with a note that only SMS
                // templates will be sent. A finished report with no SMS tags is closed with a
                // no-tags note.
                if (mdIntegraMsg.finished) {
                    if (mdIntegraMsg.patternIds.isNotEmpty()) {
                        val message = "Будут отправлены только СМС шаблоны"
                        mdIntegraMsg.appendText(message)
                        fSendSMS(sidForSend, mdIntegraMsg, xPhone, "$xMdelName")
                    } else { //Оповещение если не обнаружен ни один тег.
                        mdIntegraMsg.appendText("Теги не обнаружены!")
                        sendFinalReport(mdIntegraMsg) //Отправляем отчет менеджеру.
                        TestSendMessageMessenger.getInstance().removeIntegraMessage(sidForSend)
                    }
                } else {
                    // For an unfinished report without a subscription, the SMS tags are sent at
                    // once and any messenger tags still go through fSendMessengerv2 with the flag
                    // false. Example: no subscription, one '@' tag and one '$' tag gives one
                    // fSendSMS call followed by one fSendMessengerv2 call.
                    if (hasPendingSendLeft or mdIntegraMsg.patternIds.isNotEmpty()) { //Есть что отправлять.

                        if (mdIntegraMsg.patternIds.isNotEmpty() and !hasActiveSubscription) fSendSMS(sidForSend, mdIntegraMsg, xPhone, "$xMdelName")
                        // With no messenger tags left and an active subscription, the report is
                        // closed here and removed from the store.
                        if (hasPendingSendLeft) fSendMessengerv2(mdIntegraMsg, hasActiveSubscription) else if (!hasPendingSendLeft and hasActiveSubscription) {
                            sendFinalReport(mdIntegraMsg) //Отправляем отчет менеджеру.
                            TestSendMessageMessenger.getInstance().removeIntegraMessage(sidForSend)
                        }
                    } else { //Нечего отправлять, шаблонов просто нет.
                        // With nothing of any kind to send, the report goes out as it is and is
                        // dropped, so later calls for this id return early.
                        sendFinalReport(mdIntegraMsg) //Отправляем отчет менеджеру.
                        TestSendMessageMessenger.getInstance().removeIntegraMessage(sidForSend)
                    }
                }
            }
        }
    }

    /**
     * Continues a report given a send state code. Any remaining messenger tags are sent next, with
     * the subscription flag taken as true. Otherwise the code becomes a note, and the SMS tags are
     * sent if there are any; if there are none, the report is closed.
     */
    fun reportSendState(sidForSend: String, xStateSend: Int) {
        val mdIntegraMsg = TestSendMessageMessenger.getInstance().getIntegraByKey(sidForSend) ?: return
        if (mdIntegraMsg.smsPatterns.isNotEmpty() or mdIntegraMsg.namePatterns.isNotEmpty()) { //Есть что обрабатывать.
            fSendMessengerv2(mdIntegraMsg, true)
        } else { //Сообщение о состоянии Sms и Vibera в чате.
            val xAmoMessage = mdIntegraMsg.message
            val xMdelName = xAmoMessage?.id ?: -404
            val xPhone = xAmoMessage?.number ?: ""
            var sStateSend = ""
            // Each known state code picks one note; codePending and unknown codes leave the note
            // empty.
            if (xStateSend == TestSendMessageMessenger.codePending) else if (xStateSend == TestSendMessageMessenger.codeDisconnected) {
                sStateSend = "Васап не виден"
            } else if (xStateSend == TestSendMessageMessenger.codeBanned) {
                sStateSend = "Васап проверьте подключение к интернету"
            } else if (xStateSend == TestSendMessageMessenger.codeNotInstalled) {
                sStateSend = "Васап ЗАБАНЕН"
            } else if (xStateSend == TestSendMessageMessenger.codePrefixBlocked) {
                sStateSend = "Не удалось отправить так как экран заблокирован, разблокируйте экран. Будет отправлено СМС сообщение если есть"
            } else if (xStateSend == TestSendMessageMessenger.codeNotVisibleSms) {
                sStateSend = "Возможно нет Vibera"
            }

            if (mdIntegraMsg.patternIds.isNotEmpty()) { //Надо отправить СМС шаблоны если они есть.
                // An empty note becomes just the SMS line; otherwise the SMS line is appended, so
                // a note "X" with SMS tags becomes "X, будут отправлены СМС".
                if (sStateSend.isEmpty()) sStateSend = "Будут отправлены СМС" else sStateSend += ", будут отправлены СМС"
                mdIntegraMsg.appendText(sStateSend)

                fSendSMS(sidForSend, mdIntegraMsg, xPhone, "$xMdelName")
            } else { //Шаблонов нет.
                mdIntegraMsg.appendText(sStateSend)
                if (mdIntegraMsg.smsPatterns.isNotEmpty() or mdIntegraMsg.patternIds.isNotEmpty()) return //Есть что обработать.
                // Closing sends the report text through sendFinalReport and removes the entry, so
                // further state reports for this id do nothing.
                sendFinalReport(mdIntegraMsg) //Отправляем отчет менеджеру.
                TestSendMessageMessenger.getInstance().removeIntegraMessage(sidForSend)
            }
        }
    }

    /**
     * Sends the next messenger tag of the report, removing it from its list before the lookup so
     * each tag is tried once. The caller must make sure one of the two lists is non-empty, because
     * first() throws on an empty list. The lookup result goes to SendMessengerv2Consumer, which
     * for every status except 1 calls processPendingSend to continue.
     */
    private fun fSendMessengerv2(xSendCallback: SendCallback, xSubscriptionActive: Boolean) {
        val xAmoMessage = xSendCallback.message
        val msg = xAmoMessage?.id ?: -404
        val phone = xAmoMessage?.number ?: ""
        // The default-messenger preference decides which list is drained first. The value "1"
        // takes smsPatterns ('@' tags) first, and any other value takes namePatterns ('%' tags)
        // first. The other list is used once the preferred one is empty.
        val pattern = if (PrefHelper.getInstance().getDefMessenger() == "1") { //WhatsApp
            if (xSendCallback.smsPatterns.isNotEmpty()) {
                xSendCallback.smsPatterns.first().also { xSendCallback.smsPatterns.removeAt(0) }
            } else {
                xSendCallback.namePatterns.first().also { xSendCallback.namePatterns.removeAt(0) }
            }
        } else { //Viber
            if (xSendCallback.namePatterns.isNotEmpty()) {
                xSendCallback.namePatterns.first().also { xSendCallback.namePatterns.removeAt(0) }
            } else {
                xSendCallback.smsPatterns.first().also { xSendCallback.smsPatterns.removeAt(0) }
            }
        }
        // The tag and the template code are wrapped in Ref holders so the consumer and the error
        // logger read the same values.
        val tagPattern = Ref.ObjectRef<String>().apply { element = pattern.sPattern }
        val sidPattern = Ref.IntRef().apply { element = pattern.code }
        AppLog.logger.error("IntegrationUtilsSend", "- Ищем шаблоны для тега =" + tagPattern.element + " -")
        // PatternFetcher receives the phone number and the message id. LimitFlagApplier marks a
        // found message with the subscription flag before the consumer sends it.
        Observable.just(tagPattern.element).flatMap(PatternFetcher(Ref.ObjectRef<String>().apply { element = phone }, Ref.IntRef().apply { element = msg }))
                .map(LimitFlagApplier(xSubscriptionActive))
                .subscribe(
                        SendMessengerv2Consumer(tagPattern, xSendCallback, Ref.IntRef().apply { element = msg }, sidPattern),
                        MessengerErrorLogger(tagPattern)
                )
    }

    /**
     * Builds the report text and delivers it two ways: through the API report call when that is
     * allowed, and always into the push history through checkDuplicate under the message id.
     */
    private fun sendFinalReport(xSendCallback: SendCallback) {
        val msg = xSendCallback.message
        val msgId = msg?.id ?: -404
        val phone = msg?.number ?: ""
        val finalText = xSendCallback.buildReport()
        AppLog.logger.error("TESTSENDSTATUS", "- fSendStateSendMDIntegraMessage text = $finalText. - sNumber = $phone")
        // The double negation reduces to this rule: call the API when the report preference is on
        // or the message has a non-empty messenger type. Example: preference off with
        // messengerType "" skips the call, while preference off with a set type still sends it.
        val isCallApi = PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_APIURL)
        //Отчет через API, если он включен или указан тип мессенджера.
        if (!(!isCallApi and msg?.messengerType.isNullOrEmpty())) {
            // The phone number is passed as both of the first two arguments, together with the
            // report page taken from the report object.
            ApiClient.getInstance().sendAmoReport(phone, phone
                    ?: "Итоги отправки:", finalText, xSendCallback.page)
                    .subscribe(
                            ResponseLogger,
                            StackTraceLogger
                    )
        }
        // The history entry is written whatever the API call does. Its text is framed by separator
        // lines, and its result only goes to the logger.
        OneSignalCheckDubleUtils.getInstance().checkDuplicate(msgId.toString(), DateTime.now().millis, "\n--------------\nИтоги отправки: $finalText \n----------")
                .subscribe(PushScheduleLogger,
                        AmoPushErrorReporter
                )
    }

    /**
     * Resolves every SMS tag of the report in one batch and queues the found messages as
     * WorkManager jobs. Each result status updates the report text or triggers notices. The SMS
     * tag list is then cleared, and the report is closed if no messenger tags remain either.
     * sidForSend must be the store key of the report so that closing removes the right entry.
     */
    fun fSendSMS(sidForSend: String, mdIntegraMsg: SendCallback, sNumber: String, sPushId: String) {
        Observable.just(mdIntegraMsg.patternIds)
                .flatMap { mdelNames ->
                    findPatternsForTags(
                            mdelNames,
                            sNumber,
                            sPushId
                    )
                }
                .subscribe(
                        { mtbPairTagAndMessage ->
                            val smsMessageList: MutableList<SmsMessage2?> = ArrayList()
                            // Each entry is (tag, (status, (pattern, message))). Only status 1
                            // yields a message to queue; the other statuses change the report text
                            // or send notices.
                            for ((key, value) in mtbPairTagAndMessage) {
                                when (value.first) {
                                    1 -> {
                                        smsMessageList.add(value.second.second)
                                    }
                                    // Status 2 (limit reached) shows a toast with the tag, adds a
                                    // note to the report, and sends one message through the
                                    // messenger path for each comma-separated number in the
                                    // pattern's edit list.
                                    2 -> {
                                        context.runOnUiThread(
                                                SmsLimitToast(
                                                        Pair(
                                                                key,
                                                                value
                                                        )
                                                )
                                        )
                                        // The ${'$'} escape puts the tag's leading $ back in front
                                        // of the tag name in the note.
                                        mdIntegraMsg.appendText("SMS Достигнут предел отправки шаблона ${'$'}$key")
                                        val smsPattern = value.second.first
                                        if (smsPattern != null) {
                                            val listPhone = smsPattern.getNumberForEdits().split(",")
                                            if (listPhone.isNotEmpty()) for (phone in listPhone) {
                                                val message2 = SmsMessage2()
                                                message2.simIndex = MessagesUtil.MessageType.pattern
                                                message2.tag = phone
                                                message2.category = "SMS Достигнут предел отправки шаблона " + value.second.first?.sidPatternIntegra
                                                // lastError gets a new id from RemoveResult, and
                                                // remoteId gets that id as encoded by RemoveResult.
                                                message2.lastError = RemoveResult().newUuid()
                                                message2.remoteId = RemoveResult().encode(message2.lastError ?: "")
                                                SendMessengerUtils(context).sendByMessageType(message2, SendMessengerUtils.getTypeIntegra())
                                            }
                                        }
                                    }
                                    -1 -> {
                                        // Status -1 and status 0 both add the tag to the report's
                                        // SMS names; status 0 is handled by its own check below
                                        // the when.
                                        mdIntegraMsg.appendSmsName(key)
                                    }
                                    -2 -> {
                                        // Status -2 adds the text that asks for the maximum plan.
                                        val showText = context.getString(R.string.need_maximum_for_send_autoreply_api)
                                        mdIntegraMsg.appendText(showText)
                                    }
                                }
                                if (value.first == 0) mdIntegraMsg.appendSmsName(key)
                            }
                            if (smsMessageList.isNotEmpty()) {
                                // Queued messages are counted as sent before their jobs run.
                                mdIntegraMsg.smsSent = mdIntegraMsg.smsSent + smsMessageList.size
                                var totalCount = 0L
                                // The delay grows by one second per entry in list order, so the
                                // first message waits 1 s, the second 2 s and so on. A null entry
                                // is skipped but still takes its second.
                                for (i in smsMessageList.indices) {
                                    totalCount++
                                    val sms = smsMessageList[i] ?: continue
                                    // The report's note is copied into each message's extra2 only
                                    // when it is non-empty.
                                    if (!mdIntegraMsg.note.isNullOrEmpty()) {
                                        sms.extra2 = mdIntegraMsg.note
                                    }
                                    enqueueSmsWork(sms, totalCount)
                                }
                                // The SMS tags are cleared after queueing, so the check below
                                // depends only on the messenger lists; when those are empty too,
                                // the report is closed.
                                mdIntegraMsg.patternIds.clear()
                                //Отправки больше нет.
                                if (mdIntegraMsg.smsPatterns.isEmpty() and mdIntegraMsg.namePatterns.isEmpty() and mdIntegraMsg.patternIds.isEmpty()) {
                                    sendFinalReport(mdIntegraMsg) //Отправляем отчет менеджеру.
                                    TestSendMessageMessenger.getInstance().removeIntegraMessage(sidForSend)
                                }
                            } else {
                                // No message was found for any tag. The report is closed when no
                                // messenger tags remain, and the message id gets status "3" with a
                                // not-found text and a toast.
                                mdIntegraMsg.patternIds.clear()
                                //Отправки больше нет.
                                if (mdIntegraMsg.smsPatterns.isEmpty() and mdIntegraMsg.namePatterns.isEmpty() and mdIntegraMsg.patternIds.isEmpty()) {
                                    sendFinalReport(mdIntegraMsg) //Отправляем отчет менеджеру.
                                    TestSendMessageMessenger.getInstance().removeIntegraMessage(sidForSend)
                                }
                                ApiClient.getInstance().sendStatus2(sidForSend, "3", "Не найдены шаблоны для отправки по СМС:")
                                context.runOnUiThread(SmsNoTemplatesToast)
                            }
                        },
                        SendErrorReporter
                )
    }

    /**
     * Runs one lookup per tag and gathers all results into a single list emission. An empty tag
     * list emits an empty list, which fSendSMS treats as nothing found. flatMap merges the
     * lookups, so the list order can differ from the tag order when they finish out of order.
     */
    private fun findPatternsForTags(tags: List<String>, sNumber: String, sPushId: String): Observable<List<Pair<String, Pair<Int, Pair<SmsPattern?, SmsMessage2?>>>>> {
        return Observable.fromIterable(tags)
                .map { it }
                .flatMap { tag -> buildPatternQuery(tag, sNumber, sPushId) }
                .toList()
                .toObservable()
    }

    /**
     * Zips the tag with the lookup's first result. Since just emits one item, at most one pair
     * comes out, and a lookup that emits nothing drops the tag from the list.
     */
    private fun buildPatternQuery(tag: String, sNumber: String, sPushId: String): Observable<Pair<String, Pair<Int, Pair<SmsPattern?, SmsMessage2?>>>> {
        return Observable.just(tag)
                .zipWith(
                        MessagesUtil.getInstanceLazy().createMessageForIntegration(tag, sNumber, sPushId),
                        BiFunction<String, Pair<Int, Pair<SmsPattern?, SmsMessage2?>>, Pair<String, Pair<Int, Pair<SmsPattern?, SmsMessage2?>>>> { t, r -> t to r }
                )
    }

    /**
     * Packs the message fields into WorkManager input data under fixed string keys and enqueues
     * one job with the given delay in seconds. WorkManager limits the total size of Data, so a
     * very long text makes build() throw.
     */
    private fun enqueueSmsWork(smsMessage: SmsMessage2, delay: Long) {
        val data = Data.Builder()
                .putString("KEY_NUMBER", smsMessage.tag)
                .putString("KEY_NAME", smsMessage.title)
                .putString("KEY_TEXT", smsMessage.category)
                .putString("KEY_ID", smsMessage.uuid)
                .putString("KEY_CALLID", smsMessage.locale)
                .putString("KEY_FROMSIM", smsMessage.extra)
                .putBoolean("KEY_FROM_PUSH", smsMessage.isVisible)
                .putBoolean("KEY_FROM_PUSHNEW", smsMessage.isSynced)
                .putLong("KEY_CREATED", smsMessage.timestamp)
                .build()
        AppLog.logger.error("IntegrationUtilsSend", " - Отправка СМС шаблонов - ")
        // Every job carries the same tag, so all of these sends can be queried or cancelled
        // together by that tag.
        val oneTimeWorkRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(WorkManagerAmoOnlySms::class.java)
                .setInputData(data)
                .addTag(WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name ?: "WorkManager_OneSignalSendSMS")
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .build()
        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest)
    }


    /**
     * Looks up the template for a messenger tag. As fSendMessengerv2 fills them, the tag holder
     * carries the phone number and the count holder carries the message id, and both are passed on
     * to createMessageForIntegration.
     */
    private class PatternFetcher(
            private val tag: Ref.ObjectRef<String>,
            private val count: Ref.IntRef
    ) : Function<String, Observable<Pair<Int, Pair<SmsPattern?, SmsMessage2?>>>> {
        override fun apply(t: String) = fetchPattern(t)

        private fun fetchPattern(it: String) = MessagesUtil.instanceLazy
                .createMessageForIntegration(it, tag.element, count.element.toString())
    }


    /**
     * Passes the lookup result through unchanged, except that a found message (status 1) gets
     * setDelivered with the subscription flag.
     */
    private class LimitFlagApplier(private val flag: Boolean) : Function<Pair<Int, Pair<SmsPattern?, SmsMessage2?>>,
            Pair<Int, Pair<SmsPattern?, SmsMessage2?>>> {
        override fun apply(t: Pair<Int, Pair<SmsPattern?, SmsMessage2?>>) = applyLimitFlag(t)

        private fun applyLimitFlag(it: Pair<Int, Pair<SmsPattern?, SmsMessage2?>>) =
                it.apply {
                    if (it.first == 1 && it.second.second != null) {
                        it.second.second?.setDelivered(flag)
                    }
                }
    }

    /**
     * Only logs the failed tag and the stack trace. The report is not advanced, so it stays in the
     * store until another call moves it on.
     */
    private class MessengerErrorLogger(private val tag: Ref.ObjectRef<String>) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            AppLog.logger.e("IntegrationUtilsSend",
                    "- Тег =" + tag.element + " - Ошибка отправки сообщения по MSNGR - ")
            t.printStackTrace()
        }
    }

    /**
     * Acts on one messenger lookup result. Every status except 1 adds a note to the report and
     * calls processPendingSend with the message id to pick the next tag. Status 1 hands the
     * message to the messenger and leaves the next step to a later processPendingSend or
     * reportSendState call.
     */
    private inner class SendMessengerv2Consumer(
        private   val tag: Ref.ObjectRef<String>,

        private   val sender: SendReport,
        private   val count: Ref.IntRef,
        private   val mode: Ref.IntRef
    ) : Consumer<Pair<Int, Pair<SmsPattern?, SmsMessage2?>>> {

        override fun accept(result: Pair<Int, Pair<SmsPattern?, SmsMessage2?>>) {
            val status = result.first
            val sendTag = tag.element
            // 1: pattern found, -2: maximum tariff needed, -1: pattern not found, 2: pattern send limit reached
            when (status) {
                1 -> {
                    val message = result.second.second
                    AppLog.logger.e("IntegrationUtilsSend",
                            "- Тег =" + sendTag + " - Шаблон найден - ")
                    sender.period = sendTag
                    // Template codes 1, 2 and 3 set lastError on the message from RemoveResult
                    // before sending; any other code sends the message unchanged.
                    val currentMode = mode.element
                    if (currentMode == 1 || currentMode == 2 || currentMode == 3) {
                        message?.lastError = RemoveResult().errorFor(currentMode)
                    }
                    // Status 1 is expected to carry a message. A null one throws here, and RxJava
                    // routes that error to MessengerErrorLogger.
                    SendMessengerUtils(context!!)
                            .sendMessenger(message!!, SendMessengerUtils.SendMode.messengerMode())
                }

                -2 -> {
                    AppLog.logger.e("IntegrationUtilsSend",
                            "- Тег =" + sendTag + " - Шаблон НЕ найден - ")
                    // The plan notice is shown as a toast and as a notification with the tag, and
                    // it is added to the report.
                    val notice = context.getString(R.string.need_maximum_for_send_autoreply_api)
                    context.runOnUiThread {
                        toast("$notice ${tag.element}")
                    }
                    NotificationUtil(context).showMessageNotification("$notice $sendTag")
                    sender.appendText(notice)
                    // The message id is the report key, so this call continues the same report
                    // with its next tag or closes it.
                    processPendingSend(count.element.toString())
                }

                -1 -> {
                    AppLog.logger.e("IntegrationUtilsSend",
                            "- Тег =" + sendTag + " - Шаблон НЕ найден - ")
                    context.runOnUiThread {
                        toast("Не удалось найти шаблон: ${tag.element}")
                    }
                    // The tag is added to the report's list of messenger names that were not
                    // found.
                    sender.appendMessengerName(sendTag)
                    processPendingSend(count.element.toString())
                }

                2 -> {
                    AppLog.logger.e("IntegrationUtilsSend",
                            "- Тег =" + sendTag + " - Шаблон НЕ найден - ")
                    val notice = context.getString(R.string.limit_for_send_patrrenname)
                    context.runOnUiThread {
                        toast("$notice ${tag.element}")
                    }
                    NotificationUtil(context).showMessageNotification("$notice $sendTag")

                    val pattern = result.second.first
                    pattern?.let {
                        // One limit message is sent per comma-separated number in the pattern's
                        // edit list, each through the messenger path.
                        val numbers = it.numberForEdits.split(",")
                        if (numbers.isNotEmpty()) {
                            for (number in numbers) {
                                val errorMessage = SmsMessage2().apply {
                                    setSimIndex(MessagesUtil.MessageType.accessor.typeMax)
                                    setTag(number)
                                    setCategory("Достигнут предел отправки шаблона $sendTag")
                                    // lastError holds the text from RemoveResult, and remoteId is
                                    // derived from it.
                                    setLastError(RemoveResult().errorText())
                                    remoteId = RemoveResult().removeIdFor(lastError ?: "")
                                }
                                SendMessengerUtils(context!!)
                                        .sendMessenger(errorMessage, SendMessengerUtils.SendMode.messengerMode())
                            }
                        }
                    }

                    sender.appendText("Достигнут предел отправки шаблона $sendTag")
                    processPendingSend(count.element.toString())
                }
            }
        }
    }



    /**
     * Prints the stack trace and logs the failure under "IntegrationUtilsSend".
     */
    private object SendErrorReporter : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            com.syvarix.syvarix.utils.ErrorReporter.log("IntegrationUtilsSend", t)
        }
    }

    /**
     * Prints and logs the JSON answer of the API report call.
     */
    private object ResponseLogger : Consumer<JSONObject> {
        override fun accept(t: JSONObject) {
            println(t.toString())
            AppLog.logger.e("IntegrationUtilsSend", "Response SEND WHATSAPP - $t")
        }
    }

    /**
     * Only prints the stack trace; it is used where a failure needs no report.
     */
    private object StackTraceLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Logs each result of checkDuplicate and ignores the Boolean value.
     */
    private object PushScheduleLogger : Consumer<Boolean> {
        override fun accept(t: Boolean) {
            AppLog.logger.e("IntegrationUtilsSend", " - пуш время планирования - ")
        }
    }

    /**
     * Reports failures of the push history writes under their own log tag.
     */
    private object AmoPushErrorReporter : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            com.syvarix.syvarix.utils.ErrorReporter.log("IntegrationUtilsSendsaveAmoPush", t)
        }
    }

    /**
     * Reports failures of the delayed blacklist status call under OneSignalPush.tag.
     */
    private object OneSignalErrorReporter : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            com.syvarix.syvarix.utils.ErrorReporter.log(OneSignalPush.tag, t)
        }
    }

    private object IdentityStringMapper : Function<String, String> {
        override fun apply(t: String) = t
    }

    /**
     * Toast shown when no SMS template was found for any tag.
     */
    private object SmsNoTemplatesToast : Function1<Context, Unit> {
        override fun invoke(multi: Context) {
            multi.toast("Не удалось найти шаблоны для отправки по СМС")
        }
    }

    /**
     * Toast naming the tag whose SMS limit was reached; only the first element of the pair is
     * used.
     */
    private class SmsLimitToast(private val pair: Pair<String, *>) : Function1<Context, Unit> {
        override fun invoke(multi: Context) {
            multi.toast("SMS Лимит на отправку шаблона: ${pair.first}")
        }
    }

    /**
     * Reads the tags of the push text: "@name" a WhatsApp pattern, "%name" a Viber pattern and
     * "$name" an SMS pattern. The report keeps the message and what is to be sent.
     */
    private class SpecialPatternParser(private val amoSms: MessengerMessage) : Function<MessengerMessage, SendCallback> {
        override fun apply(t: MessengerMessage): SendCallback {
            val report = SendCallback().apply { message = amoSms }
            // Words are split on runs of whitespace and commas, so "@a,@b" yields two tags. Other
            // punctuation stays in the tag.
            for (word in (t.text ?: "").split(Regex("[\\s,]+"))) {
                // A bare sigil such as "@" is shorter than two characters and is skipped, so a tag
                // is never empty.
                if (word.length < 2) continue
                when (word[0]) {
                    '@' -> report.smsPatterns.add(MessageTemplate(1, word.substring(1)))
                    '%' -> report.namePatterns.add(MessageTemplate(3, word.substring(1)))
                    '$' -> report.patternIds.add(word.substring(1))
                }
            }
            // totalCount counts the messenger tags and smsTotal counts the SMS tags;
            // processPendingSend later adds to both.
            report.totalCount = report.smsPatterns.size + report.namePatterns.size
            report.smsTotal = report.patternIds.size
            return report
        }
    }

    /** Keeps the report under the message id, where processPendingSend and reportSendState find it. */
    private object TestSendConsumer : Function<SendCallback, SendCallback> {
        /**
         * A report whose message or id is null is passed on without being stored, so the later
         * processPendingSend finds nothing for it.
         */
        override fun apply(t: SendCallback): SendCallback {
            t.message?.id?.let { TestSendMessageMessenger.getInstance().putIntegraMessage(it.toString(), t) }
            return t
        }
    }

    private object AddToSendListErrorToast : Function1<Context, Unit> {
        override fun invoke(multi: Context) {
            multi.toast("Ошибка добавления в список отправок...")
        }
    }


}
