/*
 * Runs as a WorkManager job that sends one SMS built from the job's input data, using the same
 * flow as SendSMSConfirm but with its own counter key. Fields are copied into an SmsMessage2
 * before the counter is incremented. An optional notification is posted, depending on the send
 * mode. The send itself is posted to the main thread, and the worker thread waits on a latch for
 * its outcome. A shared AtomicBoolean carries the outcome back to choose success or retry.
 */
package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SendResult
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AppLogger
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.SmsSender
import io.reactivex.functions.Consumer
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class SendSMSSelectPatternForAll(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    var logTag = "WorkManagerForSms_SelectPatternForAll"

    override fun onStopped() {
        super.onStopped()
    }

    override fun doWork(): Result {

        val msg  =   SmsMessage2()

        val calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a", Locale.getDefault())
        val strDate = sdf.format(calendar.time)

        // Missing integer keys default to 0, missing strings to an empty string, missing booleans
        // to false and a missing timestamp to 0.
        val intId           =   inputData.getInt("KEY_IDCOUNT",0)
        val intIdCountAll   =   inputData.getInt("KEY_ALL_COUNT",0)

        msg.tag      =   inputData.getString("KEY_NUMBER")?:""
        msg.title    =   inputData.getString("KEY_NAME")?:""
        msg.category =   inputData.getString("KEY_TEXT")?:""
        msg.uuid     =   inputData.getString("KEY_ID")?:""
        msg.locale   =   inputData.getString("KEY_CALLID")?:""
        msg.extra2   =   inputData.getString("KEY_FROMSIM")?:""
        msg.visible  =   inputData.getBoolean("KEY_FROM_PUSH",false)
        msg.synced   =   inputData.getBoolean("KEY_FROM_PUSHNEW",false)
        msg.timestamp=   inputData.getLong("KEY_CREATED",0)

        // This stays null if the key was not supplied, and it is handed to the notification
        // unchanged.
        val araCallId = inputData.getStringArray("KEY_ARA_CALLID")

        // This counter grows on every run of this worker, including each retry.
        PrefHelper.getInstance().incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_SELECT_PATTERN_SEND)

        // Send modes 1, 3 and 4 show a retry notification before sending
        when(PrefHelper.getInstance().smsSendMode) {
            // Modes outside 1, 3 and 4 post nothing here, yet the message is still sent below.
            1 -> {
                applicationContext.runOnUiThread{
                    NotificationUtil(applicationContext).showSendSmsRetryNotification(intIdCountAll,intId,msg.title,"0",araCallId)
                }
            }
            3 -> {
                applicationContext.runOnUiThread{
                    NotificationUtil(applicationContext).showSendSmsRetryNotification(intIdCountAll,intId,msg.title,"0",araCallId)
                }
            }
            4 -> {
                applicationContext.runOnUiThread{
                    NotificationUtil(applicationContext).showSendSmsRetryNotification(intIdCountAll,intId,msg.title,"0",araCallId)
                }
            }
        }

        // The send is posted to the main thread; doWork waits for its outcome, and errors are logged,
        // not rethrown.
        val sent = AtomicBoolean(false)
        // With a count of 1, the first consumer call releases the waiting worker, and any further
        // countDown is ignored.
        val done = CountDownLatch(1)
        applicationContext.runOnUiThread {
            SmsSender(applicationContext).sendSms(msg)
                    .subscribe(Consumer<SendResult> {
                        // Setting the flag before countDown ensures the worker thread sees true
                        // after await returns.
                        sent.set(true)
                        done.countDown()
                        AppLog.logger.e(logTag, "Sms for ${it.recipient} sent")
                        // The toast and analytics call run after the latch is released and may
                        // finish after doWork returns success.
                        toast(R.string.fragment_messages_journal_delivered)
                        AnalyticsTracker(applicationContext).trackLicenseEvent(ConfigUtil.getInstanceLazy().config)
                    }, Consumer {
                        it?.printStackTrace()
                        AppLogger.logException("$logTag.sendSms", it)
                        // The flag stays false here, so doWork returns retry and WorkManager runs
                        // the whole job again.
                        done.countDown()
                    })
            // This is logged on the main thread right after subscribe returns. Unlike in
            // SendSMSConfirm, it can appear before the send has reported any outcome.
            AppLog.logger.e(logTag, "v1 select pattern")
        }

        // The wait has no timeout, so doWork returns only after one of the consumers has counted
        // down.
        done.await()

        // A failed send is rescheduled by WorkManager.
        return if (sent.get()) Result.success() else Result.retry()
    }
}
