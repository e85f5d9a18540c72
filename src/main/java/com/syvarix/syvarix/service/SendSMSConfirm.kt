/*
 * Sends one SMS as a WorkManager job and reports whether it went out. doWork builds an SmsMessage2
 * from the job's input data and bumps a stored run counter. In some send modes it posts a
 * notification first. It then posts the send to the main thread and blocks on a latch until
 * SmsSender's success or error consumer signals. The flag set by the success consumer decides
 * between success and retry.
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

class SendSMSConfirm(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    var logTag = "WorkManagerForSms_Confirm"

    override fun onStopped() {
        super.onStopped()
    }

    override fun doWork(): Result {

        val calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a", Locale.getDefault())
        val strDate = sdf.format(calendar.time)


        // This runs on every attempt, so a message retried twice adds three to the count.
        PrefHelper.getInstance().incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_CONFIRM_SEND)

        // Absent keys read as 0 here, and as an empty string, false or 0 below. A job built
        // without input still goes on to attempt a send with empty fields.
        val intId           = inputData.getInt("KEY_IDCOUNT",0)
        val intIdCountAll   = inputData.getInt("KEY_ALL_COUNT",0)

        val msg = SmsMessage2()
        msg.tag      =   inputData.getString("KEY_NUMBER")?:""
        msg.title    =   inputData.getString("KEY_NAME")?:""
        msg.category =   inputData.getString("KEY_TEXT")?:""
        msg.uuid     =   inputData.getString("KEY_ID")?:""
        msg.locale   =   inputData.getString("KEY_CALLID")?:""
        msg.extra2   =   inputData.getString("KEY_FROMSIM")?:""
        msg.visible  = inputData.getBoolean("KEY_FROM_PUSH",false)
        msg.synced   = inputData.getBoolean("KEY_FROM_PUSHNEW",false)

        msg.timestamp= inputData.getLong("KEY_CREATED",0)

        // This is null when the input has no such key, and it is passed to the notification as is.
        val araCallId = inputData.getStringArray("KEY_ARA_CALLID")

        // Send modes 1, 3 and 4 show a retry notification before sending
        when(PrefHelper.getInstance().smsSendMode) {
            // Any mode other than 1, 3 or 4 skips the notification, but the send below still runs
            // in every mode.
            1 ->    {
                applicationContext.runOnUiThread {
                    NotificationUtil(applicationContext).showSendSmsRetryNotification(intIdCountAll,intId,msg.title,"0",araCallId)
                }
            }
            3 ->    {
                applicationContext.runOnUiThread {
                    NotificationUtil(applicationContext).showSendSmsRetryNotification(intIdCountAll,intId,msg.title,"0",araCallId)
                }
            }
            4 ->    {
                applicationContext.runOnUiThread {
                    NotificationUtil(applicationContext).showSendSmsRetryNotification(intIdCountAll,intId,msg.title,"0",araCallId)
                }
            }
        }

        // The latch lets this background worker thread wait for a result that arrives on the main
        // thread. With a count of 1 only the first signal matters, and later countDown calls have
        // no effect.
        val sendDone = CountDownLatch(1)
        val sendOk = AtomicBoolean(false)
        // Posted to the main thread; doWork waits below for the outcome of the send.
        applicationContext.runOnUiThread {
            SmsSender(applicationContext).sendSms(msg)
                    .subscribe(Consumer<SendResult> {
                        // This is set before countDown so that, once await returns, the read below
                        // sees true. Swapping the two lines could make doWork return retry for a
                        // message that was sent.
                        sendOk.set(true)
                        sendDone.countDown()
                        // These run after the latch is released, so the log, toast and analytics
                        // call may happen after doWork has already returned.
                        AppLog.logger.e(logTag, "Sms for ${it.recipient} sent")
                        toast(R.string.fragment_messages_journal_delivered)
                        AnalyticsTracker(applicationContext).trackLicenseEvent(ConfigUtil.getInstanceLazy().config)
                    }, Consumer {
                        it?.printStackTrace()
                        AppLogger.logException("$logTag.sendSms", it)
                        // The error path leaves sendOk false, so doWork returns retry, and the
                        // next attempt shows the notification again in modes 1, 3 and 4.
                        sendDone.countDown()
                    })
        }
        // There is no timeout, so the worker thread stays blocked until one of the two consumers
        // runs.
        sendDone.await()
        // Written after the posted send block has reported its outcome.
        AppLog.logger.e(logTag, "v1 Confirm")


        // A failed send is handed back to WorkManager to retry this message.
        return if (sendOk.get()) Result.success() else Result.retry()
    }
}
