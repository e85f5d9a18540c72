/*
 * Builds an SMS from the worker's input data and sends it from a background job. It first
 * increments the retry counter in PrefHelper. Unless send mode is 6, it shows a progress
 * notification. It then posts the send to the main thread, with SmsSentCallback for success and
 * ErrorReporter for errors. doWork returns without waiting for that posted block, so its result
 * does not reflect the send outcome.
 */
package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.SmsSender
import io.reactivex.functions.Consumer
import org.jetbrains.anko.runOnUiThread
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SendSMStryError(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Logging tag and the prefix of the ErrorReporter label, which is "WorkManagerForSms.sendSms";
     * other classes can read it, but only this class can set it.
     */
    var logTag = "WorkManagerForSms"
        private set

    override fun onStopped() {
        super.onStopped()

    }

    override fun doWork(): Result {

        val message = SmsMessage2()

        val calendarTime = Calendar.getInstance()
        val sdf = SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a", Locale.getDefault())

        val strrrr = sdf.format(calendarTime.time)

        // Bumped on every run before any input is read, so it counts attempts rather than
        // successful sends.
        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_RETRY_ERRORSMS_SEND)

        // Both counts default to 0 when the caller left them out; they become the position and
        // total shown in the progress notification.
        val uniqueID = inputData.getInt("KEY_IDCOUNT", 0)

        val uniqueIDAllCount = inputData.getInt("KEY_ALL_COUNT", 0)

        // Every missing string key becomes an empty string, so these fields are never null; the
        // value under KEY_NUMBER goes to tag, which is also what the notification displays.
        message.tag = inputData.getString("KEY_NUMBER") ?: ""
        message.title = inputData.getString("KEY_NAME") ?: ""
        message.category = inputData.getString("KEY_TEXT") ?: ""
        message.uuid = inputData.getString("KEY_ID") ?: ""
        message.locale = inputData.getString("KEY_CALLID") ?: ""
        message.extra2 = inputData.getString("KEY_FROMSIM") ?: ""

        message.visible = inputData.getBoolean("KEY_FROM_PUSH", false)
        message.synced = inputData.getBoolean("KEY_FROM_PUSHNEW", false)
        message.timestamp = inputData.getLong("KEY_CREATED" , 0L)
        message.priority = inputData.getInt("KEY_COUNT_SEND", 0)

        // Null when the key is absent; it is passed unchanged to the notification.
        val arrayMsgID: Array<String>? = inputData.getStringArray("KEY_ARA_MSG_ID")


        // progress notification is skipped in send mode 6
        if (PrefHelper.instance.getSmsSendMode() != 6) {
            applicationContext.runOnUiThread {
                NotificationUtil(applicationContext)
                        .showSendSmsProgressNotification(uniqueIDAllCount, uniqueID, message.tag, "0", arrayMsgID)
            }
        }

        // Inside this block `this` is the application context, as the receiver of Anko's
        // runOnUiThread, and that context is what SmsSentCallback gets.
        applicationContext.runOnUiThread {
            SmsSender(applicationContext).sendSms(message)
                    .subscribe(
                            SmsSentCallback(this),
                            Consumer<Throwable> { error ->
                                error?.printStackTrace()
                                ErrorReporter.report("$logTag.sendSms", error)
                            }
                    )

            AppLog.logger.log(logTag, "v1 WorkManagerRetrySendSmsError")

        }
        // Reached right after the send is posted, so the job always succeeds and is never retried
        // from here.
        return Result.success()
    }

}
