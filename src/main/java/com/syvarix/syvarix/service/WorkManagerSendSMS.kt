/*
 * Sends one SMS described by the worker's input data. It counts the run in PrefHelper and rebuilds
 * an SmsMessage2 from the keys. A retry notification is shown unless the send mode is 6.
 * SmsSender.sendSms is then posted to the main thread, while the worker thread blocks on a latch
 * until a send callback fires. The outcome flag then picks success or retry.
 */
package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.SmsSender
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 *  Класс отправки сообщений
 *  Передается контекст в параметрах
 */

@Suppress("AnonymousFunction")
class WorkManagerSendSMS(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Tag for this worker's log lines and error reports.
     */
    val logTag = "WorkManagerForSms"

    override fun onStopped() {
        super.onStopped()
    }

    override fun doWork(): ListenableWorker.Result {

        //Делаем моковский объект
        val msg = SmsMessage2()

        val c = Calendar.getInstance().time
        val sdf = SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a", Locale.getDefault())
        val dateString = sdf.format(c)

        // Counted on every run, each retry included, before any input is read.
        PrefHelper.getInstance()
            .incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_MAIN_SEND)


        //загружаем данные в мпоковский объект
        val mSmsIdCount = inputData.getInt("KEY_IDCOUNT", 0)
        // Missing ints default to 0, so without KEY_ALL_COUNT the notification shows a total of 0.
        val mAllCount = inputData.getInt("KEY_ALL_COUNT", 0)

        // Missing string keys become empty strings, never null.
        msg.tag = inputData.getString("KEY_NUMBER") ?: ""
        msg.title = inputData.getString("KEY_NAME") ?: ""
        msg.category = inputData.getString("KEY_TEXT") ?: ""
        msg.uuid = inputData.getString("KEY_ID") ?: ""
        msg.locale = inputData.getString("KEY_CALLID") ?: ""
        msg.extra = inputData.getString("KEY_FROMSIM") ?: ""
        msg.visible = inputData.getBoolean("KEY_FROM_PUSH", false)
        msg.synced = inputData.getBoolean("KEY_FROM_PUSHNEW", false)
        msg.timestamp = inputData.getLong("KEY_CREATED", 0)
        // getStringArray returns null when the key is absent; the value only feeds the
        // notification.
        val mCallId = inputData.getStringArray("KEY_ARA_CALLID")


        AppLog.logger.info(
            "- DUBLINS -",
            "- SEND_SMS - work start - this.id = " + this.id + "  - number = " + msg.tag + " - call_id = " + msg.locale + " - msg.id = " + msg.uuid
        )

        // The notification is skipped only when smsSendMode equals 6, and it is posted to the main
        // thread without being waited for.
        if (PrefHelper.getInstance()?.smsSendMode != 6) {
            applicationContext.runOnUiThread {
                NotificationUtil(applicationContext).showSendSmsRetryNotification(
                    mAllCount,
                    mSmsIdCount,
                    msg.tag,
                    "0",
                    mCallId
                )
            }
        }


        // Sending is posted to the main thread and doWork waits for its outcome; failures reach
        // ErrorReporter and the send is rescheduled by WorkManager.
        val sent = AtomicBoolean(false)
        // Counted down by either send callback, which releases the await below.
        val done = CountDownLatch(1)
        applicationContext.runOnUiThread {
            SmsSender(applicationContext)
                .sendSms(msg)
                .subscribe({
                    // Set before countDown, so the waiting thread reads true once await returns.
                    sent.set(true)
                    done.countDown()
                    AppLog.logger.info("WorkManagerForSms", "Sms for " + it.recipient + " sent")

                    // toast uses the Context receiver of runOnUiThread, so it shows on the main
                    // thread.
                    toast(R.string.fragment_messages_journal_delivered)

                    AnalyticsTracker(applicationContext)
                        .trackLicenseEvent(ConfigUtil.getInstanceLazy().config)
                },

                    {
                        it?.printStackTrace()
                        ErrorReporter.report(logTag + ".sendSms", it)
                        // Releases the latch with sent still false, which yields Result.retry.
                        done.countDown()
                    })
            AppLog.logger.info(logTag, "v1 in Main")

        }

        // Blocks the worker thread, not the main thread, until one callback has run.
        done.await()
        return if (sent.get()) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
    }

}
