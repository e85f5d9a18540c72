package com.syvarix.syvarix.utils

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.service.OneSignalPush
import com.syvarix.syvarix.service.SendMessengerUtils
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import org.json.JSONObject

class IntegrationUtilsSendSpecialPattern()
{


    /**
     * Reads tag and count from the shared refs on each apply, not at construction, so later writes
     * to either ref are used by the next fetch.
     */
    private class PatternFetcher(
            private val tag: Ref.ObjectRef<String>,
            private val count: Ref.IntRef
    ) : Function<String, Observable<Pair<Int, Pair<SmsPattern?, SmsMessage2?>>>> {
        override fun apply(t: String) = fetchPattern(t)

        private fun fetchPattern(it: String) = MessagesUtil.instanceLazy
                .createMessageForIntegration(it, tag.element, count.element.toString())
    }


    private class LimitFlagApplier(private val flag: Boolean) : Function<Pair<Int, Pair<SmsPattern?, SmsMessage2?>>,
            Pair<Int, Pair<SmsPattern?, SmsMessage2?>>> {
        override fun apply(t: Pair<Int, Pair<SmsPattern?, SmsMessage2?>>) = applyLimitFlag(t)

        /**
         * Returns the same pair. The flag is set only when the status is 1 and a message is
         * present, and every other result passes through untouched.
         */
        private fun applyLimitFlag(it: Pair<Int, Pair<SmsPattern?, SmsMessage2?>>) =
                it.apply {
                    if (it.first == 1 && it.second.second != null) {
                        it.second.second?.setLimitFlag(flag)
                    }
                }
    }

    private class MessengerErrorLogger(private val tag: Ref.ObjectRef<String>) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            AppLog.logger.e("IntegrationUtilsSend",
                    "- Тег =" + tag.element + " - Ошибка отправки сообщения по MSNGR - ")
            t.printStackTrace()
        }
    }

    private inner class SendMessengerv2Consumer(
        private   val tag: Ref.ObjectRef<String>,

        private   val sender: SendReport,
        private   val count: Ref.IntRef,
        private   val mode: Ref.IntRef
    ) : Consumer<Pair<Int, Pair<SmsPattern?, SmsMessage2?>>> {

        /**
         * Statuses without a branch are ignored, and processPendingSend is not called for them.
         */
        override fun accept(result: Pair<Int, Pair<SmsPattern?, SmsMessage2?>>) {
            val status = result.first
            val sendTag = tag.element
            // 1: pattern found, -2: maximum tariff needed, -1: pattern not found, 2: pattern send limit reached
            when (status) {
                1 -> {
                    val message = result.second.second
                    AppLog.logger.e("IntegrationUtilsSend",
                            "- Тег =" + sendTag + " - Шаблон найден - ")
                    sender.setPeriod(sendTag)
                    val currentMode = mode.element
                    // Only modes 1 to 3 overwrite lastError. Any other mode keeps whatever error
                    // the message already had.
                    if (currentMode == 1 || currentMode == 2 || currentMode == 3) {
                        message?.lastError = RemoveResult().errorFor(currentMode)
                    }
                    // Status 1 expects a non-null message, and a null one throws here.
                    SendMessengerUtils(context!!)
                            .sendMessenger(message!!, SendMessengerUtils.SendMode.messengerMode())
                }

                -2 -> {
                    AppLog.logger.e("IntegrationUtilsSend",
                            "- Тег =" + sendTag + " - Шаблон НЕ найден - ")
                    val notice = context.getString(R.string.need_maximum_for_send_autoreply_api)
                    // Toasts are posted to the UI thread because this consumer may run on a
                    // background scheduler.
                    context.runOnUiThread {
                        toast("$notice ${tag.element}")
                    }
                    NotificationUtil(context).showMessageNotification("$notice $sendTag")
                    sender.appendText(notice)
                    // Every failure status hands the count to processPendingSend so queued sends
                    // continue. Status 1 sends directly instead.
                    processPendingSend(count.element.toString())
                }

                -1 -> {
                    AppLog.logger.e("IntegrationUtilsSend",
                            "- Тег =" + sendTag + " - Шаблон НЕ найден - ")
                    context.runOnUiThread {
                        toast("Не удалось найти шаблон: ${tag.element}")
                    }
                    // Records the tag as a messenger name rather than appending a notice text.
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
                        // Entries are not trimmed, so with "a, b" the second tag is " b", leading
                        // space included.
                        val numbers = it.numberForEdits.split(",")
                        if (numbers.isNotEmpty()) {
                            for (number in numbers) {
                                // One error message is sent per number, each tagged with that
                                // number and categorised by the pattern tag.
                                val errorMessage = SmsMessage2().apply {
                                    setSimIndex(MessagesUtil.MessageType.accessor.typeMax)
                                    setTag(number)
                                    setCategory("Достигнут предел отправки шаблона $sendTag")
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
     * Logs the stack trace locally and also forwards it to ErrorReporter under the
     * IntegrationUtilsSend tag.
     */
    private object SendErrorReporter : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            com.syvarix.syvarix.utils.ErrorReporter.log("IntegrationUtilsSend", t)
        }
    }

    private object ResponseLogger : Consumer<JSONObject> {
        override fun accept(t: JSONObject) {
            println(t.toString())
            AppLog.logger.e("IntegrationUtilsSend", "Response SEND WHATSAPP - $t")
        }
    }

    private object StackTraceLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * The Boolean value is ignored, and only the fact that scheduling completed is logged.
     */
    private object PushScheduleLogger : Consumer<Boolean> {
        override fun accept(t: Boolean) {
            AppLog.logger.e("IntegrationUtilsSend", " - пуш время планирования - ")
        }
    }

    private object AmoPushErrorReporter : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            com.syvarix.syvarix.utils.ErrorReporter.log("IntegrationUtilsSendsaveAmoPush", t)
        }
    }

    private object OneSignalErrorReporter : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            com.syvarix.syvarix.utils.ErrorReporter.log(OneSignalPush.tag, t)
        }
    }

    /**
     * Returns its input unchanged, for use where a Function<String, String> is required.
     */
    private object IdentityStringMapper : Function<String, String> {
        override fun apply(t: String) = t
    }

    private object SmsNoTemplatesToast : Function1<Context, Unit> {
        override fun invoke(multi: Context) {
            multi.toast("Не удалось найти шаблоны для отправки по СМС")
        }
    }

    /**
     * Only the first element of the pair is shown, and the second is never read.
     */
    private class SmsLimitToast(private val pair: Pair<String, *>) : Function1<Context, Unit> {
        override fun invoke(multi: Context) {
            multi.toast("SMS Лимит на отправку шаблона: ${pair.first}")
        }
    }

    private object AddToSendListErrorToast : Function1<Context, Unit> {
        override fun invoke(multi: Context) {
            multi.toast("Ошибка добавления в список отправок...")
        }
    }


}
