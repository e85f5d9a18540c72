/*
 * Sends a cashback reply through a messenger for an incoming MessengerMessage, and separately
 * pulls a link out of the advertisement text in the stored config. sendCashbackMessage builds one
 * RxJava chain: it checks the phone against the blacklist, pairs each surviving message with the
 * "cashback" pattern, applies the daily limit and builds an outgoing SmsMessage2. On the main
 * thread it then either hands that message to SendMessengerUtils or reports the limit with a
 * notification and a delayed remote status. getCashbackLink reads only the PrefHelper config and
 * does not touch that chain.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.HistoryPushAdapter
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.RemoteApi
import com.syvarix.syvarix.service.OneSignalPush
import com.syvarix.syvarix.service.SendMessengerUtils
import org.joda.time.DateTime
import java.util.concurrent.TimeUnit
import kotlin.Pair
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Keeps only the Context, which is used for string resources, the messenger sender and
 * notifications. No state is carried between calls.
 */
class CashbackMessageSender(val context: Context) {

    fun getCashbackLink(): Pair<Boolean, String> {
        AppLog.logger.e("TestErrorNew", " - start - getCashIsRequested - ")
        var hasUrl = false
        var link = ""
        try {
            val config = PrefHelper.getInstance().baseConfig
            AppLog.logger.e("TestErrorNew", " - start - config is NULL = ${config == null} - ")
            val persAdv = config?.advertisement
            AppLog.logger.e("TestErrorNew", " - start - reklama is NULL = ${persAdv == null} - ")
            val spanTitle = persAdv?.text
            AppLog.logger.e("TestErrorNew", " - start - pers adv = $spanTitle - ")
            AppLog.logger.e("TestErrorNew", " - start - pers adv is NULL = ${spanTitle == null} - ")
            AppLog.logger.e("TestErrorNew", " - getCashIsRequested - spanTitle = $spanTitle - ")
            // A null config, advertisement or text gives an empty list, so the size check fails
            // and the defaults are returned.
            val listStrings = spanTitle?.split("hhhttps://") ?: emptyList()
            AppLog.logger.e("TestErrorNew", " - getCashIsRequested - listStrings.size = ${listStrings.size} - ")
            if (listStrings.size > 1) {
                hasUrl = true
                link = "https://${listStrings[1]}"
                hasUrl = true
            }
            AppLog.logger.e("TestErrorNew", " - getCashIsRequested complete - ")
        } catch (e: Exception) {
            AppLog.logger.e("TestErrorNew", " - getCashIsRequested error = ${e.message} - ")
            e.printStackTrace()
        }
        return Pair(hasUrl, link)
    }

    fun sendCashbackMessage(amoSms: MessengerMessage) {
        // A missing phone becomes an empty string, which is still passed to the blacklist check.
        val amoSmsPhoneNumber = amoSms.phone ?: ""

        // 1. Проверка черного списка
        Observable.just(amoSms)
            .zipWith(BlackListUtil.getInstanceLazy()
                .isNumberNotInBlackList(amoSmsPhoneNumber),
                { amoSmsIt, bNotIgnorList ->
                    if (!bNotIgnorList) {
                        // For a blacklisted number, the remote status is posted 5 seconds later.
                        // This subscription runs on its own, apart from the main chain, and has
                        // its own error handler.
                        Observable.timer(5, TimeUnit.SECONDS)
                            .subscribe(
                                {
                                    amoSmsIt.id?.let { id ->
                                        RemoteApi.getInstance().addStatusHistory(
                                            id.toString(),
                                            "3",
                                            context.getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist)
                                        )
                                    }
                                },
                                {
                                    it.printStackTrace()
                                    CrashReporter.log(OneSignalPush.TAG, it)
                                }
                            )

                        val errorMessage = context.getString(R.string.errors_one_signal_chats_incpush_number_in_ignorlist)
                            ?: "Ошибка отправки, номер в игнор списке."
                        // The local status history is written at once with the current time and
                        // ignoredNumberStatus, before the message is dropped below.
                        OneSignalCheckDubleUtils.instance().addStatusHistory(
                            amoSmsIt.id.toString(),
                            DateTime.now().getMillis(),
                            errorMessage,
                            HistoryPushAdapter.ignoredNumberStatus
                        ).subscribe(
                            {
                                AppLog.logger.e(OneSignalPush.TAG, " - пуш время планирования - ")
                            },
                            {
                                it.printStackTrace()
                                CrashReporter.log("${OneSignalPush.TAG}_addStatusHistory", it)
                            }
                        )
                    }
                    // The flag is carried with the message so the filter can discard blacklisted
                    // messages. For those, nothing further happens in this chain.
                    Pair(bNotIgnorList, amoSmsIt)
                }
            )
            .filter {
                it.first
            }
            .map {
                it.second
            }
            // 2. Подготовка сообщения по шаблону кэшбэка
            .zipWith(PatternUtil.getInstance().loadPatternById("cashback"),
                { amoSmsIt, itogPtrnCash ->
                    val ptrn: SmsPattern? = itogPtrnCash.second

                    // zipWith pairs items by position. If the filter dropped the message, no pair
                    // is formed and the final subscriber never runs. Otherwise the single message
                    // is matched with the loaded pattern.
                    var reklama = ""
                    var bCanSend = false
                    // The first element allows sending outright. Otherwise a non-empty second
                    // element still allows sending, and that text is added to the message as the
                    // reklama block.
                    val canSendPair = SendLimitChecker.cashBackLimitState
                    if (canSendPair.first) {
                        bCanSend = true
                    } else {
                        if (!canSendPair.second.isNullOrEmpty()) {
                            bCanSend = true
                            reklama = "\n\n" + canSendPair.second!!
                        }
                    }

                    AppLog.logger.e("MessageHistory", " - bCanSend = $bCanSend - reklama = $reklama - ")

                    // If sending is not allowed or the pattern is null, the chain emits (0, null),
                    // which the subscriber handles as the limit case.
                    if (bCanSend && ptrn != null) {
                        // Обработка номера
                        var aSmsText = amoSmsIt.text ?: ""
                        if (amoSmsIt.phone != null) {
                            // The normalized value goes to the incoming message's number field.
                            // The outgoing item below takes the phone as given.
                            amoSmsIt.number = PrefixUtil.getInstance().normalizeNumber(amoSmsIt.phone!!)
                        }
                        // Strips the "@@@@cashback" marker so it is not included in the outgoing
                        // text.
                        amoSmsIt.text = aSmsText.replace("@@@@cashback", "")

                        val sendItem = SmsMessage2()
                        sendItem.messageType = MessagesUtil.MessageTypes.MESSAGE_TYPE_OUTBOX
                        sendItem.synced = true
                        sendItem.visible = true
                        // The message id is stored as text. A null id becomes "null" here.
                        sendItem.sequenceTag = amoSmsIt.id.toString()
                        sendItem.number = amoSmsIt.phone
                        sendItem.messageType = MessagesUtil.MessageTypes.MESSAGE_TYPE_OUTBOX

                        // For text "Hi" with no reklama, this gives "\nHi \n\n" followed by the
                        // pattern text. With reklama "Ad" it gives "\nHi \n\nAd\n\n" followed by
                        // the pattern text.
                        var aMessageText = "\n" + amoSmsIt.text + " " + reklama + "\n\n" + ptrn.text
                        sendItem.text = aMessageText

                        if (PrefHelper.getInstance().isPromotion()) {
                            val promotionUrl = PrefHelper.getInstance()
                                .getStringByKey(PrefHelper.Key.KEY_PROMOTION_URL)
                            if (!promotionUrl.isNullOrEmpty()) {
                                // The promotion URL is added on its own line only when promotion
                                // is on and the stored URL is non-empty.
                                sendItem.text = sendItem.text + "\n" + promotionUrl
                            }
                        }

                        // Attachment fields are copied only when the pattern has a file. Other
                        // pattern flags are copied into reused SmsMessage2 fields below in every
                        // case.
                        if (ptrn.isFileHave) {
                            sendItem.pendingText = ptrn.fileName
                            sendItem.subject = ptrn.fileLocation
                            sendItem.mdFiles = ptrn.mdFileList
                        }

                        sendItem.enabled = ptrn.fileSeparate
                        sendItem.muted = ptrn.needSendVCard
                        sendItem.contactName = ptrn.altJson
                        sendItem.readReceipt = true
                        sendItem.patternId = ptrn.patternId
                        sendItem.statusCode = MessagesUtil.MessageTypes.MESSAGE_TYPE_OUTBOX

                        when {
                            // packName comes from errorFor with 1 when the default messenger
                            // setting is "1" and the default WhatsApp package matches, with 2 when
                            // that setting is "1" but the package differs, and with 3 for any
                            // other setting.
                            PrefHelper.getInstance().getDefMessenger() == "1" -> {
                                if (PrefHelper.getInstance().getDefaultWhatsappPackage() == SendMessengerUtils.getWhatsappPackage()) {
                                    sendItem.packName = RemoveResult().errorFor(1)
                                } else {
                                    sendItem.packName = RemoveResult().errorFor(2)
                                }
                            }
                            else -> {
                                sendItem.packName = RemoveResult().errorFor(3)
                            }
                        }

                        // remoteId is derived from the chosen packName, and an empty string is
                        // passed when it is null.
                        val taskId = RemoveResult().removeIdFor(sendItem.packName ?: "")
                        sendItem.remoteId = taskId

                        // The subscriber checks only the second element. The number 1 or 0 is not
                        // read.
                        Pair(1, sendItem)
                    } else Pair(0, null)
                }
            )
            // 3. Отправка сообщения или уведомление о лимите
            .subscribeOn(Schedulers.computation())

            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {

                    // A non-null item means the limit and pattern checks passed, so it is sent
                    // with the default mode on the main thread.
                    if (it.second != null) {
                        SendMessengerUtils(context).sendMessengerMain(it.second!!, SendMessengerUtils.getDefaultMode())
                    } else {
                        // This branch covers both a reached limit and a missing cashback pattern.
                        // The notification is shown at once, and the remote status follows 5
                        // seconds later.
                        var infoCashBack = context.getString(R.string.limit_send_cashback)
                        if (infoCashBack == null) {
                            infoCashBack = "Достигнут лимит отправок в день для шаблонов Промо-Пример.\n" +
                                    "Чтобы снять ограничения и получить другие полезные функции, рекомендуем поменять тариф.\n" +
                                    "По вопросам пишите на WhatsApp wa.me/70000000000 или звоните 8000-000-00-00\n" +
                                    "Сайт: https://promo.example/"
                        }

                        // Через 5 секунд обновляем статус сообщения
                        Observable.timer(5, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                {
                                    amoSms.id?.let {
                                        RemoteApi.getInstance().addStatusHistory(
                                            it.toString(),
                                            "3",
                                            infoCashBack
                                        )
                                    }
                                },
                                {
                                    it.printStackTrace()
                                    CrashReporter.log("PtrnCashBack", it)
                                }
                            )
                        NotificationUtil(context).showTextNotification(infoCashBack)
                    }

                    AppLog.logger.e("PtrnCashBack", " - Отправка КШБ Сообщения - ")
                },
                {
                    // Only errors from the main chain reach this handler, not those from the inner
                    // timer or status subscriptions, which have their own handlers. A fixed error
                    // text is posted only when the message has an id.
                    AppLog.logger.e("PtrnCashBack", " - ОШИБКА Отправки КШБ Сообщения - error = ${it.message} - ")
                    it.printStackTrace()
                    CrashReporter.log("PtrnCashBack.smsFromAmoCRM", it)
                    if (amoSms.id != null) {
                        RemoteApi.getInstance().addStatusHistory(amoSms.id.toString(),
                            "3", "Ошибка отправки сообщения! - 405")
                    }
                }
            )
    }
}
