/*
 * Sends one SMS from a background job using fields passed in its input data. doWork copies the
 * input keys into an SmsMessage2 and takes the SIM index from the default accessor. It then hands
 * the message to sendPushMessage and bumps a run counter. sendPushMessage either warns with a
 * toast when there is no text, or records the id through OneSignalCheckDubleUtils, bumps a send
 * counter and posts the send to the main thread. On that thread it picks the SIM-selection path
 * when extra is set.
 */
package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.OneSignalCheckDubleUtils
import com.syvarix.syvarix.utils.SmsSender
import io.reactivex.functions.Consumer
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import org.joda.time.DateTime

/**
 *  Спец управление для отпраки смс
 */

class WorkManagerAmoOnlySms(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    val logTag = "WorkManagerAmoOnlySms"

    override fun doWork(): Result {

        AppLog.logger.log(logTag, " doWork start")

        val message = SmsMessage2()
        message.tag = inputData.getString("KEY_NUMBER") ?: ""
        message.title = inputData.getString("KEY_NAME") ?: ""
        message.category = inputData.getString("KEY_TEXT") ?: ""
        message.uuid = inputData.getString("KEY_ID") ?: ""
        message.locale = inputData.getString("KEY_CALLID") ?: ""
        message.extra2 = inputData.getString("KEY_FROMSIM") ?: ""

        message.visible = inputData.getBoolean("KEY_FROM_PUSH", false)
        message.synced = inputData.getBoolean("KEY_FROM_PUSHNEW", false)
        message.timestamp = inputData.getLong("KEY_CREATED" , 0L)
        // Only the default SIM index is set here. KEY_COUNT_SEND is not read, unlike
        // SendSMStryError.
        message.simIndex = MessagesUtil.MessageType.accessor.defaultSimIndex()

        sendPushMessage(message, message.uuid)
        // Incremented after sendPushMessage returns on both paths, including the empty-text path
        // that sends nothing.
        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_ONE_SIGNAL)

        // Returned without waiting for the posted send or the saveOnce subscription.
        return Result.success()
    }

    private fun sendPushMessage(message: SmsMessage2, id: String?) {
        // category holds the KEY_TEXT value; when it is empty, only a toast is shown, and neither
        // the send counter nor any send happens.
        if (message.category == "") {
            applicationContext.runOnUiThread {
                applicationContext.longToast(applicationContext.resources.getString(R.string.no_patterns))
            }
        } else {

           // id is message.uuid, which doWork set to a non-null string, so this block runs
           // whenever the send branch is reached, even for an empty id.
           id?.let{

                message.uuid = it
                message.visible = true
                message.synced = true
                // Records the id with the current time in milliseconds. Its outcome is only logged
                // or reported, and the send below does not depend on it.
                OneSignalCheckDubleUtils.instance.saveOnce(it, DateTime.now().millis, "Отправка СМС")
                        .subscribe(
                                Consumer<Boolean> {
                                    AppLog.logger.log(logTag, " - пуш время отправки смс - ")
                                },
                                Consumer<Throwable> {onError ->
                                    onError.printStackTrace()
                                    // Reported under the label "WorkManagerAmoOnlySmssaveAmoPush",
                                    // with no separator between tag and suffix.
                                    ErrorReporter.report("$logTag" + "saveAmoPush", onError)
                                }
                        )

            }


            // Counted before the send is even posted, so it tracks attempts rather than successes.
            PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_ONE_SIGNAL_SEND)
            applicationContext.runOnUiThread {


                // A null or empty extra takes the plain sendSms path with SmsSentLogCallback; any
                // other value goes through sendSmsWithSimSelection with SmsSentCounterCallback.
                // `this` here is the application context from runOnUiThread.
                if (message.extra == null || message.extra?.length == 0) {
                    SmsSender(applicationContext).sendSms(message)
                            .subscribe(
                                    SmsSentLogCallback(this),
                                    Consumer<Throwable> { error ->
                                        error?.printStackTrace()
                                        ErrorReporter.report("$logTag.sendSms", error)
                                    }
                            )
                } else {
                    SmsSender(applicationContext).sendSmsWithSimSelection(message)
                            .subscribe(
                                    SmsSentCounterCallback(this),
                                    Consumer<Throwable> { error ->
                                        error?.printStackTrace()
                                        ErrorReporter.report("$logTag.sendSms", error)
                                    }
                            )
                }
                // Shown right after subscribing, before any result arrives, so it does not confirm
                // delivery.
                applicationContext.toast(applicationContext.getString(R.string.fragment_messages_history_send_ok))
            }

            // Runs on the worker thread and may be logged before the posted send block has run.
            AppLog.logger.log(logTag, "Смс отправлена моментом с интегры на - ${message.tag}")
        }
    }

}
