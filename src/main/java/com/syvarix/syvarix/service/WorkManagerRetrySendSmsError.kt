/*
 * Re-sends stored messages that failed earlier. When the service flag is on, it loads the sent
 * messages and keeps those with priority below 4. Each kept message becomes a delayed one-time
 * request for SendSMStryError. Each request carries the message fields, its position, the total
 * and the ids queued after it. The batch is enqueued in one call; a non-empty batch also bumps a
 * retry counter and shows a progress notification.
 */
package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import org.jetbrains.anko.runOnUiThread
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 *  Класс для повторной отправки сообщений c ошибками
 */


@Suppress("AnonymousFunction")
class WorkManagerRetrySendSmsError(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {


    override fun doWork(): ListenableWorker.Result {

        // With the service switched off nothing is loaded or queued, and success is returned so
        // WorkManager does not schedule this worker again.
        if (!PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.SERVICE_RUN)) {
            AppLog.logger.debug(logTag, "doWork: end Service off")
            return ListenableWorker.Result.success()

        }

        AppLog.logger.info(logTag, "Do Work Play")

        var mListForSend = mutableListOf<SmsMessage2>();
        try {

            // Request building, enqueueing and the notification all happen inside the success
            // callback of this subscription.
            MessagesUtil.getInstanceLazy().loadSentMessages()
                .map { messages ->
                    AppLog.logger.debug(
                        logTag,
                        " перед фильтром error sms = " + messages?.size
                    )

                    // Keeps messages with priority below 4; the !! makes a null element throw
                    // instead of being skipped.
                    val messagesFilter = messages.filter { it!!.priority < 4 }

                    AppLog.logger.debug(
                        logTag,
                        " после фильтра error sms = " + messagesFilter.size
                    )

                    messagesFilter

                }
                .subscribe(
                    { messages ->

                        mListForSend = messages.sortedWith(Comparator { data, t1 ->
                            compareValues(t1.timestamp, data.timestamp)
                        }).toMutableList()

                        for (mSms in mListForSend) {
                        }

                        // Total number of filtered messages, passed to every request as
                        // KEY_ALL_COUNT.
                        var jobCount: Int = messages!!.size

                        // Ids follow the filtered list's order, the same order the requests are
                        // built in, so index i here belongs to the request with KEY_IDCOUNT i+1.
                        val idsArray = ArrayList<String>()
                        for (mSms in messages!!) {
                            idsArray.add(mSms!!.uuid)

                            AppLog.logger.info(
                                "WorkManagerForSmsTrySms",
                                " call_id =" + mSms!!.uuid + " number = " + mSms!!.tag
                            )

                        }

                        // Delay is raised by 10 before each request, so three messages start after
                        // 13, 23 and 33 seconds.
                        var delay: Long = 3
                        val listSmsSend = ArrayList<OneTimeWorkRequest>()
                        // One-based position of the current message; it sets KEY_IDCOUNT and where
                        // the id slice below starts.
                        var callId = 1
                        for (mSms in messages!!) {

                            delay += 10

                            val idsArrayFowWP = idsArray.toTypedArray()

                            // Ids of the messages after the current one: with ids [a, b, c],
                            // callId 1 gives [b, c], 2 gives [c], and 3 gives an empty array
                            // because copyOfRange(3, 3) is empty.
                            val idsForRestoreArray =
                                idsArrayFowWP.copyOfRange(callId, idsArray.size)

                            // Uses the same field keys that WorkManagerSendSMS reads;
                            // KEY_COUNT_SEND carries the priority, which the filter keeps below 4.
                            val inputData = Data.Builder()
                                .putInt("KEY_IDCOUNT", callId)
                                .putInt("KEY_ALL_COUNT", jobCount)
                                .putString("KEY_NUMBER", mSms.tag)
                                .putString("KEY_NAME", mSms.title)
                                .putString("KEY_TEXT", mSms.category)
                                .putString("KEY_ID", mSms.uuid)
                                .putString("KEY_CALLID", mSms.locale)
                                .putString("KEY_FROMSIM", mSms.extra)
                                .putBoolean("KEY_FROM_PUSH", mSms.visible)
                                .putBoolean("KEY_FROM_PUSHNEW", mSms.synced)
                                .putLong("KEY_CREATED", mSms.timestamp)
                                .putStringArray(
                                    "KEY_ARA_MSG_ID", idsForRestoreArray

                                )
                                .putInt("KEY_COUNT_SEND", mSms.priority)
                                .build()

                            AppLog.logger.info(
                                "WorkManagerForSmsTrySms",
                                "call_id " + mSms.locale + " - aray call_id = " + idsForRestoreArray.toString() + " - aray fo workpl size = " + idsForRestoreArray.size
                            )

                            //создание запроса на отправку

                            callId += 1

                            // All requests share one tag, so WorkManager can query or cancel the
                            // batch together; each delay counts from enqueue time.
                            val smsSend =
                                OneTimeWorkRequestBuilder<SendSMStryError>().setInitialDelay(
                                    delay,
                                    TimeUnit.SECONDS
                                )
                                    .setInputData(inputData)
                                    .addTag("WorkManager_SendSMS_tryErrSms")
                                    .build()
                            listSmsSend.add(smsSend)

                        }

                        //если список не  пустой

                        if (messages!!.size > 0) {

                            //передаем в префы счетчик повторной  отправки
                            PrefHelper.getInstance()
                                .incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_RETRY_ERRORSMS)


                            //запускаем воркер с полученным списком
                            WorkManager.getInstance(applicationContext).enqueue(listSmsSend)


                            //визуальное оповещение пользователя

                            applicationContext.runOnUiThread {
                                // Shows progress for the whole batch, from 0 of messages.size,
                                // with all ids; runOnUiThread is needed because doWork runs off
                                // the main thread.
                                NotificationUtil(applicationContext)
                                    .showSendSmsProgressNotification(
                                        messages!!.size,
                                        0,
                                        null,
                                        "1",
                                        idsArray.toTypedArray()
                                    );
                            }

                        }

                    },
                    {
                        // Errors delivered to the subscription are printed and reported; they do
                        // not change the worker's result.
                        it?.printStackTrace()
                        ErrorReporter.report(logTag + ".update", it)
                    }

                )

        } catch (e: Exception) {
            // Catches exceptions thrown synchronously while building or subscribing to the chain;
            // they are reported and the worker still succeeds.
            ErrorReporter.report(logTag + ".GetErrorSmsSend", e)

        }

        AppLog.logger.debug(logTag, "doWork: end")

    // Success on every path, so WorkManager never retries this worker after a failed load.
    return ListenableWorker.Result.success()
    }


    /**
     * Синглтон на уровне компаньона
     */
    companion object {
        /**
         * Log and error-report tag; the per-message log lines above repeat the same literal
         * directly.
         */
        val logTag = "WorkManagerForSmsTrySms"

    }

}
