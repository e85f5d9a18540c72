/*
 * Runs as a WorkManager job that opens a messenger app with a prepared message for one phone
 * number. It either shares a local file through a fixed contact-picker component or opens a send
 * link carrying the text. doWork reads five string inputs and bumps a counter. On the main thread
 * it then calls sendMessage at once if the screen check passes, or shows a notification and calls
 * it after a five-second timer. sendMessage prepares contacts or an alarm, adjusts the text, picks
 * the file or link path and records counters in PrefHelper.
 */
package com.syvarix.syvarix.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.content.FileProvider
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.AlarmReceiver
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ContactListManagerUtils
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.ScreenStateChecker
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

class WorkManagerMessengerSendFile(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Input data keys; doWork reads each one and turns a missing value into an empty string.
     */
    companion object {
        private const val NUMBER_KEY = "number"
        private const val TEXT_KEY = "text"
        private const val MESSENGER_KEY = "messenger"
        private const val PATH_FILE_KEY = "ptch_file"
        private const val REQ_CODE_NOTIFY_KEY = "req_code_notify"
    }

    private fun sendMessage(sNumber: String, sText: String, sPackName: String, pathFile: String, reqCodeNotify: String) {
        val apiVersion = Build.VERSION.SDK_INT
        AppLog.logger.info(TAG, " - $sNumber, text = $sText - reqCode = $reqCodeNotify -")
        var text = sText
        // An empty request code means there is no notification to cancel, so the number is added
        // to contacts if it is absent; otherwise a broadcast to AlarmReceiver is scheduled.
        if (reqCodeNotify.isEmpty()) {

            if (!ContactListManagerUtils(applicationContext!!).hasContact(sNumber)) {
                ContactListManagerUtils(applicationContext).addToContacts(sNumber, true)

            }
        } else {
            val intent = Intent(AlarmReceiver.actionCancelNotify)
            // A non-empty code that is not an integer makes parseInt throw NumberFormatException
            // here.
            intent.putExtra(AlarmReceiver.extraCode, Integer.parseInt(reqCodeNotify))
            // The request code is the string's hash, for example "7".hashCode() is 55.
            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent instead of
            // adding a second one.
            val pIntent = PendingIntent.getBroadcast(applicationContext, reqCodeNotify.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (apiVersion >= Build.VERSION_CODES.M) {
                // 5 * 60 * 1000 = 300000 ms, so the broadcast fires five minutes from now on the
                // elapsed clock. The non-wakeup ELAPSED_REALTIME type waits until the device is
                // awake.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5 * 60 * 1000, pIntent)
            } else if (apiVersion >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5 * 60 * 1000, pIntent)
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5 * 60 * 1000, pIntent)
            }
        }


        // The text either gets a zero-width space appended by SendLimitChecker, or has every
        // U+200B stripped.
        if (SendLimitChecker.isSmsEnabled()) {
            text = SendLimitChecker.appendZeroWidthSpace(sText)
        } else {
            text = sText.replace("\u200B", "")
        }

        // only the digits of the number are used in the WhatsApp jid
        val regex = Regex("[^0-9]")
        // Drops every non-digit, for example "+1 (555) 010-0000" becomes "15550100000".
        val digitsNumber = sNumber?.replace(regex, "")
        val file = File(pathFile)
        // Only the file's existence decides the path taken. An empty pathFile gives File(""),
        // which does not exist, so the link branch runs.
        val isSendFileEnabled = file.exists()
        val isFileSendAllowed = SendLimitChecker.isFileSendAllowed()
        if (!isFileSendAllowed) {
            applicationContext?.longToast(R.string.errors_one_signal_old_integration_limit_messages)
        }
        if (isSendFileEnabled and isFileSendAllowed) {
            val uri = FileProvider.getUriForFile(
                applicationContext,
                "com.syvarix.syvarix.provider", file
            )
            val shareIntent = Intent(Intent.ACTION_SEND)

            // The MIME type is "image" with no subtype.
            shareIntent.setType("image")
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.putExtra(Intent.EXTRA_TEXT, text)
            shareIntent.putExtra("jid", "${digitsNumber}@s.whatsapp.net")

            val pm = applicationContext!!.packageManager
            if (!isPackageInstalled(sPackName, pm)) {
                applicationContext.toast(R.string.notify_whats_bus_not_install)
            } else {
                shareIntent.setPackage(sPackName)
                // The flag is skipped only on API 24 and 25, which lie between M (23) and O (26).
                if (apiVersion <= Build.VERSION_CODES.M || apiVersion >= Build.VERSION_CODES.O) {
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // The explicit component takes priority over the package, so the launch needs that
                // class to exist in sPackName.
                shareIntent.setComponent(
                    ComponentName(
                        sPackName,
                        "com.whatsapp.ContactPicker"
                    )
                )

                applicationContext.startActivity(shareIntent)
                // This counter rises only when the share activity was actually started.
                PrefHelper.getInstance().incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_FILE)
            }
        } else {
            if (!(isSendFileEnabled) ){
                applicationContext.longToast(applicationContext.getString(R.string.file_exist_problem_send_text))
            }
            if (!isFileSendAllowed) {
                applicationContext?.longToast(R.string.errors_one_signal_old_integration_limit_messages)
            }
            val pm = applicationContext!!.packageManager
            val isPackInstall = isPackageInstalled(sPackName, pm)
            AppLog.logger.info(TAG, "onReceive SEND MESSENGER")
            PrefHelper.getInstance().setStringByName((PrefHelper.getInstance().getIntByName(PrefHelper.Key.KEY_COUNT_OPEN_WH.name) + 1).toString(), PrefHelper.Key.KEY_COUNT_OPEN_WH.name)
            // Only "+" is removed from the number. The text is URL-encoded as UTF-8, so a space
            // becomes "+".
            val uri: Uri = Uri.parse("https://api.whatsapp.com/send?phone=${sNumber?.replace("+", "")}&text=${URLEncoder.encode(text, "UTF-8")}")

            val shareIntent = Intent(Intent.ACTION_VIEW, uri)
            // If the package is missing, the intent stays unbound and the system picks whatever
            // handles the link.
            if (isPackInstall) {
                shareIntent.setPackage(sPackName)
            } else {
                applicationContext?.longToast(R.string.notify_whats_bus_not_install)
            }
            if (apiVersion <= Build.VERSION_CODES.M || apiVersion >= Build.VERSION_CODES.O) {
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            applicationContext?.startActivity(shareIntent)
            // This counter covers the link path, separate from the file-share counter.
            PrefHelper.getInstance().incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_CALL)
        }
    }

    /**
     * Returns true if getPackageInfo finds the package with no extra flags, and false on
     * NameNotFoundException.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    val TAG = "WorkManagerMessengerSendFile"
    override fun doWork(): Result {
        AppLog.logger.info(TAG, " doWork start")
        val repo = SmsMessage2()

        val cal = Calendar.getInstance()
        val sdf = SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a", Locale.getDefault())
        val strDate = sdf.format(cal.time)

        // The let { it } has no effect; the elvis operator alone turns a null input into "".
        val number = inputData.getString(NUMBER_KEY).let { it } ?: ""
        val text = inputData.getString(TEXT_KEY).let { it } ?: ""
        val messenger = inputData.getString(MESSENGER_KEY).let { it } ?: ""
        val pathFile = inputData.getString(PATH_FILE_KEY).let { it } ?: ""
        val reqCodeNotify = inputData.getString(REQ_CODE_NOTIFY_KEY).let { it } ?: ""


        PrefHelper.getInstance().incrementIntValue(PrefHelper.Key.KEY_COUNT_OPEN_WH)
        // sendMessage shows toasts and starts activities, so both the direct call and the delayed
        // one run on the main thread.
        applicationContext.runOnUiThread {
            // The first value of the returned pair decides whether the send happens now or after a
            // notification and a delay.
            if (ScreenStateChecker.getScreenStatusWithLog(applicationContext).first) {
                sendMessage(number, text, messenger, pathFile, reqCodeNotify)
            } else {
                // The lock status picks which of the two notifications is shown before the delayed
                // send.
                if (ScreenStateChecker.getScreenLockStatus(applicationContext).first) {
                    NotificationUtil(applicationContext).showScreenOnNotification(number)
                } else {
                    NotificationUtil(applicationContext).showScreenOffNotification()
                }
                // The timer emits once after five seconds on the main thread. Any error from
                // sendMessage is printed and passed to ErrorReporter. The subscription is not
                // stored, so nothing here cancels it.
                Observable.timer(5, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        sendMessage(number, text, messenger, pathFile, reqCodeNotify)
                    }, {
                        it.printStackTrace()
                        ErrorReporter.report(TAG, it)
                    })
            }

        }


        // Success is returned right away, before any delayed send runs, and nothing that happens
        // in sendMessage changes it.
        return Result.success()
    }
}
