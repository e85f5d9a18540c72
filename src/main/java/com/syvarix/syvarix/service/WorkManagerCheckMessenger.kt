/*
 * Runs as a background WorkManager job that turns push data into a hand-off to a messenger app.
 * doWork reads the push id, phone number, messenger type and text from the input data into a
 * MessengerMessage. On the main thread it checks the screen. If the screen is on, it routes the
 * message at once. Otherwise it shows a notification chosen by the lock state and routes again
 * after five seconds. routeMessage puts the number plus a fixed marker on the clipboard, then
 * opens a chat in the app picked by the type code, or shows a toast or a store page when that app
 * is missing.
 */
package com.syvarix.syvarix.service

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.R
import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.OneSignalKey
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.ScreenStateChecker
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class WorkManagerCheckMessenger(context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {
    /**
     * Tag used for this worker's log lines and error reports.
     */
    val logTag = "WorkManagerForSms_OneS"

    /**
     * Returns success as soon as the main-thread block is posted, so the result does not depend on
     * whether routing or the delayed retry later succeeds.
     */
    override fun doWork(): ListenableWorker.Result {
        AppLog.logger.error(logTag," doWork start")

        val amoSms = MessengerMessage()
        // A missing push id becomes -5 and missing strings become empty, so later code never sees
        // null fields from the input data.
        amoSms.id  = inputData.getInt(OneSignalKey.KEY_PUSHDATA_PUSH_ID.name, -5)
        amoSms.number  = inputData.getString(OneSignalKey.KEY_PUSHDATA_NUMBER.name) ?: ""
        amoSms.messengerType  = inputData.getString(OneSignalKey.KEY_PUSHDATA_MESSENGER_TYPE.name) ?: ""
        amoSms.text = inputData.getString(OneSignalKey.KEY_PUSHDATA_TEXT.name) ?: ""

        val result = ListenableWorker.Result.success()

        // Screen checks, notifications and activity starts are posted to the main thread, while
        // doWork itself runs on a background thread.
        applicationContext.runOnUiThread {
            // Only the first element of the returned pair is used as the screen-on flag.
            val isScreenOn = ScreenStateChecker.getScreenStatusWithLog(applicationContext).first
            if (isScreenOn) {
                routeMessage(amoSms)
            } else {
                val isLock = ScreenStateChecker.getScreenLockStatus(applicationContext).first
                // A locked screen gets the notification that carries the number, and an unlocked
                // but dark screen gets the generic one.
                if (isLock) {
                    NotificationUtil(applicationContext).showScreenOnNotification(amoSms.number)
                } else {
                    NotificationUtil(applicationContext).showScreenOffNotification()
                }

                // retry routing after a short delay on the main thread
                Observable.timer(5, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<Long> {
                            // The timer's emitted value is ignored, because only the five-second
                            // delay matters.
                            override fun accept(t: Long?) {
                                routeMessage(amoSms)
                            }

                        }, object : Consumer<Throwable> {
                            // A failed timer is printed and reported, and the message is not
                            // routed.
                            override fun accept(t: Throwable) {
                                t.printStackTrace()
                                ErrorReporter.logError(logTag,t)
                            }
                        })
            }
        }


        return result
    }

    private fun routeMessage(amoSms: MessengerMessage) {
        val clipboard = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE)  as ClipboardManager
        // For the number "+15551234", the clip holds "+15551234amosmschecked".
        val clip = ClipData.newPlainText("text", amoSms.number + "amosmschecked")
        clipboard.primaryClip = clip

        val clipboardManager = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        clipboard.setPrimaryClip(ClipData.newPlainText(null, amoSms.number + "amosmschecked"))
        AppLog.logger.error("onAccessibilityEvent", "Копи в буф, Пуш id = " + amoSms.id + " номер = " + amoSms.number);

        // Only the codes "1", "2" and "3" are handled, and any other value stops after the
        // clipboard write.
        val messengerHandleType = amoSms.messengerType
        when (messengerHandleType) {
            "1" -> {// whats
                a@ applicationContext.runOnUiThread {
                    val pm = applicationContext.packageManager
                    if (isPackageInstalled("com.whatsapp", pm)) {
                        val text = amoSms.text
                        val phoneNumber = amoSms.number
                        // Without an active subscription, zero-width spaces (U+200B) are stripped
                        // from the text, and with one the text is kept as is.
                        val subsBooster = if (!SendLimitChecker.hasActiveSubscription()) {
                            (text ?: "").replace("\u200B", "")
                        } else {
                            (text ?: "")
                        }

                        // The plus sign is removed from the number and the text is URL-encoded, so
                        // "+15551234" with "Hi there" gives phone=15551234&text=Hi+there.
                        val uri = Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumber?.replace("+", "") + "&text=" + URLEncoder.encode((subsBooster), "UTF-8"))
                        val it = Intent(Intent.ACTION_VIEW, uri)

                        // On API 24 and 25 the intent is started without FLAG_ACTIVITY_NEW_TASK,
                        // and on every other version the flag is added.
                        if (Build.VERSION.SDK_INT in 24..25) {
                            // no new-task flag on these versions
                        } else {
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        // Setting the package makes the link open in that app instead of a browser
                        // or chooser.
                        it.`package` = "com.whatsapp"

                        applicationContext?.startActivity(it)

                        // Counted after each launch; type "2" increments the same key.
                        PrefHelper.getInstance().incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_CHECK_WHTP)
                    } else {
                        applicationContext?.toast(applicationContext.resources.getString(R.string.notify_whats_not_install))
                    }
                }
            }
            "2" -> {// whats bus
                applicationContext.runOnUiThread {
                    val pm = applicationContext.packageManager
                    // Same flow as type "1", but for the business package, with its own
                    // not-installed message.
                    if (isPackageInstalled("com.whatsapp.w4b", pm)) {
                        val text = amoSms.text
                        val phoneNumber = amoSms.number
                        val subsBooster = if (!SendLimitChecker.hasActiveSubscription()) {
                            (text ?: "").replace("\u200B", "")
                        } else {
                            (text ?: "")
                        }
                        val uri = Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumber?.replace("+", "") + "&text=" + URLEncoder.encode((subsBooster), "UTF-8"))
                        val it = Intent(Intent.ACTION_VIEW, uri)

                        if (Build.VERSION.SDK_INT in 24..25) {
                            // no new-task flag on these versions
                        } else {
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        it.`package` = "com.whatsapp.w4b"

                        applicationContext?.startActivity(it)

                        PrefHelper.getInstance().incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_CHECK_WHTP)
                    } else {
                        applicationContext?.toast(applicationContext.resources.getString(R.string.notify_whats_bus_not_install))
                    }
                }
            }
            "3" -> {
                applicationContext.runOnUiThread {
                    val text = amoSms.text
                    // The chat link carries only the number without its plus sign, so the text
                    // reaches the user through the clipboard instead.
                    val uri = Uri.parse("viber://chat?number=" + amoSms.number?.replace("+", ""))
                    val packageManager = applicationContext.packageManager
                    if (isPackageInstalled("com.viber.voip", packageManager)) {
                        var inClipboard = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                        val config = ConfigUtil.getInstance().getConfig()
                        // Replaces the marker clip with the text plus the configured contact text
                        // for the whatsAppType pattern, and a null config adds nothing.
                        inClipboard.primaryClip = ClipData.newPlainText("text", text + (config?.getContactText(PatternUtil.PatternType.whatsAppType) ?: ""))
                        // longToast and startActivity in this block are called on the Context that
                        // runOnUiThread passes as receiver.
                        longToast(R.string.viber_patter_copied)

                        val intentViber = Intent(Intent.ACTION_VIEW, uri)
                        intentViber.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        applicationContext?.startActivity(intentViber)
                    } else {
                        try {
                            // Tries the store app first, and an ActivityNotFoundException falls
                            // back to the web store page.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.viber.voip")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (anfe: ActivityNotFoundException) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.viber.voip")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }

                }
            }
        }
    }

    /**
     * getPackageInfo with flags 0 throws NameNotFoundException for an absent package, which maps
     * to false; any other return means the package is installed.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        try {
            packageManager.getPackageInfo(packagename, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        return true
    }
}
