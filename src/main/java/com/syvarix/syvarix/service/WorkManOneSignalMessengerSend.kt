package com.syvarix.syvarix.service

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.local.TestSendMessageMessenger
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AppLogger
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.OneSignalUtils
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.ReklamaProvider
import com.syvarix.syvarix.utils.ScreenStateChecker

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

/**
 * Runs one messenger send per work request. The message comes from the input data, and the actual
 * send happens on the main thread after doWork has returned.
 */
class WorkManOneSignalMessengerSend(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    val logTag = "WorkManagerForSms_OneS"

    override fun doWork(): Result {
        AppLog.logger.e(logTag, " doWork start")

        val smsMessage = SmsMessage2()
        val calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a", Locale.getDefault())
        val currentLocalTime = sdf.format(calendar.time)

        var amoSms = OneSignalUtils(applicationContext).amoSmsFromData(inputData)
        // This counter goes up on every run, before the screen check, so it also counts runs that
        // end up sending nothing.
        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_SEND_AMO_CHAT)
        val workResult = Result.success()

        // The worker runs on a background thread, so this block is posted to the main thread. It
        // finishes after doWork has already returned success, so an error here never changes the
        // work result.
        applicationContext.runOnUiThread {
            if (ScreenStateChecker.getScreenStatusWithLog(applicationContext).first) {

                sendToMessenger(amoSms)

            } else {
                val statLock = ScreenStateChecker.getScreenLockStatus(applicationContext)

                // Whichever notification is shown, the send below still runs after 5 seconds.
                // statLock.first is passed as bScreenOn, so when it is false the "unlock phone"
                // status is reported as well.
                if (statLock.first) {
                    NotificationUtil(applicationContext).showScreenOnNotification(amoSms.number)
                } else {
                    // Status "3" goes with a text reason: screen locked, unlock phone, or app not
                    // installed.
                    ApiClient.getInstance().sendStatus2(amoSms.id.toString(), "3", "Экран заблокирован")
                    NotificationUtil(applicationContext).showScreenLockedNotification()
                }

                // Send anyway after a 5 second delay
                Observable.timer(5, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ sendToMessenger(amoSms, statLock.first) },
                        { e ->
                            e.printStackTrace()
                            AppLogger.logError(logTag, e)
                        })
            }
        }
        return workResult
    }

    /**
     * Opens the messenger chosen by messengerType: "1" is WhatsApp, "2" is WhatsApp Business, "3"
     * is Viber. Any other value, including null, only sets the clipboard marker below.
     */
    private fun sendToMessenger(amoSms: MessengerMessage, bScreenOn: Boolean = true) {
        val clipboard = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The marker is the id followed by "amosms", e.g. id 42 gives "42amosms". In the Viber
        // branch this is overwritten by the message text.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", amoSms.id.toString() + "amosms"))
        AppLog.logger.e("onAccessibilityEvent", "Копи в буф 2, Пуш id = " + amoSms.id + " номер = " + amoSms.number)

        when (amoSms.messengerType) {
            "1" -> {
                applicationContext.runOnUiThread {
                    val packageManager = applicationContext.packageManager
                    val isWhatsappInstalled: Boolean = isPackageInstalled(
                        "com.whatsapp",
                        packageManager
                    )

                    if (isWhatsappInstalled) {
                        val msg = amoSms.text
                        val e164Number = amoSms.number
                        // A null text is sent as an empty message.
                        var messageToSend: String = amoSms.text ?: ""
                        val reklamaProvider = ReklamaProvider

                        // With an active subscription, the send is recorded through
                        // TestSendMessageMessenger, and the text is replaced by the result of
                        // appendZeroWidthSpace. Without one, every U+200B is removed, so an
                        // incoming zero-width space cannot pass through.
                        if (reklamaProvider.hasActiveSubscription()) {
                            val spec = SmsMessage2()
                            spec.tag = amoSms.number
                            spec.category = amoSms.text
                            spec.uuid = amoSms.id.toString()
                            spec.sequenceTag = amoSms.id.toString()
                            spec.visible = true
                            spec.synced = true
                            // In this branch messengerType is always "1", so attempts is set to 1.
                            amoSms.messengerType?.let { spec.attempts = it.toInt() }
                            spec.lastError = "com.whatsapp"
                            spec.remoteId = "WhatsApp"
                            TestSendMessageMessenger.getInstance().setMessageForSpec(spec)
                            messageToSend = reklamaProvider.appendZeroWidthSpace(messageToSend)
                        } else {
                            messageToSend = messageToSend.replace("\u200B", "")
                        }

                        // Example: number "+79991234567" and text "Hi there" give
                        // phone=79991234567&text=Hi+there, because URLEncoder turns spaces into
                        // "+". A null number becomes the literal "null".
                        val uri = Uri.parse("https://api.whatsapp.com/send?phone=${e164Number?.replace("+", "")}&text=" + URLEncoder.encode(messageToSend, "UTF-8"))
                        val i = Intent(Intent.ACTION_VIEW, uri)
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        } else {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }

                        // Pinning the package keeps the link from opening in a browser or in the
                        // other WhatsApp app.
                        i.setPackage("com.whatsapp")
                        applicationContext?.startActivity(i)

                        if (!bScreenOn) {
                            ApiClient.getInstance().sendStatus2(amoSms.id.toString(), "3", "Разблокируйте телефон")
                        }
                        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_AMO)

                    } else {
                        ApiClient.getInstance().sendStatus2(amoSms.id.toString(), "3", applicationContext.resources.getString(R.string.notify_whats_not_install))
                        applicationContext?.toast(applicationContext.resources.getString(R.string.notify_whats_not_install))
                    }
                }
            }
            "2" -> {
                applicationContext.runOnUiThread {
                    val packageManager = applicationContext.packageManager
                    val isWhatsappInstalled: Boolean = isPackageInstalled(
                        "com.whatsapp.w4b",
                        packageManager
                    )

                    if (isWhatsappInstalled) {
                        val e164Number = amoSms.number
                        var messageToSend: String = amoSms.text ?: ""
                        val reklamaProvider = ReklamaProvider

                        if (reklamaProvider.hasActiveSubscription()) {
                            val spec = SmsMessage2()
                            spec.tag = amoSms.number
                            spec.category = amoSms.text
                            spec.uuid = amoSms.id.toString()
                            spec.sequenceTag = amoSms.id.toString()
                            spec.visible = true
                            spec.synced = true
                            // In this branch messengerType is always "2", so attempts is set to 2.
                            amoSms.messengerType?.let { spec.attempts = it.toInt() }
                            spec.lastError = "com.whatsapp.w4b"
                            spec.remoteId = "WhatsApp Business"
                            TestSendMessageMessenger.getInstance().setMessageForSpec(spec)
                            messageToSend = reklamaProvider.appendZeroWidthSpace(messageToSend)
                        } else {
                            messageToSend = messageToSend.replace("\u200B", "")
                        }

                        val uri = Uri.parse("https://api.whatsapp.com/send?phone=${e164Number?.replace("+", "")}&text=" + URLEncoder.encode(messageToSend, "UTF-8"))
                        val i = Intent(Intent.ACTION_VIEW, uri)

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        } else {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }

                        i.setPackage("com.whatsapp.w4b")
                        applicationContext?.startActivity(i)

                        if (!bScreenOn) {
                            ApiClient.getInstance().sendStatus2(amoSms.id.toString(), "3", "Разблокируйте телефон")
                        }
                        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_AMO)

                    } else {
                        ApiClient.getInstance().sendStatus2(amoSms.id.toString(), "3", applicationContext.resources.getString(R.string.notify_whats_not_install))
                        applicationContext?.toast(applicationContext.resources.getString(R.string.notify_whats_not_install))
                    }
                }
            }
            "3" -> {
                applicationContext.runOnUiThread {
                    val text = amoSms.text
                    val e164Number = amoSms.number
                    // The Viber link carries only the number. The text reaches the chat through
                    // the clipboard and has to be pasted.
                    val uri = Uri.parse("viber://chat?number=" + e164Number?.replace("+", ""))
                    val packageManager = applicationContext.packageManager
                    val isPackageVisibleAvailable = isPackageInstalled("com.viber.voip", packageManager)

                    if (isPackageVisibleAvailable) {
                        val clipboard = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val patternApp = ConfigUtil.instanceLazy.config?.getContactText(PatternUtil.PatternType.whatsAppType)

                        // A null text or a null pattern adds nothing.
                        clipboard.setPrimaryClip(ClipData.newPlainText("text", (text ?: "") + (patternApp ?: "")))
                        longToast(R.string.viber_patter_copied)

                        val i = Intent(Intent.ACTION_VIEW, uri)
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        applicationContext?.startActivity(i)
                        if (!bScreenOn) {
                            ApiClient.getInstance().sendStatus2(amoSms.id.toString(), "3", "Разблокируйте телефон")
                        }
                        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_VIBR_COUNT_SEND)

                    } else {
                        try {
                            // The market: link is tried first; the https store page is used when
                            // no app handles it.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.viber.voip")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (e: ActivityNotFoundException) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.viber.voip")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        ApiClient.getInstance().sendStatus2(amoSms.id.toString(), "3")
                    }
                }
            }
        }
    }

    /**
     * Returns false only when the package manager reports NameNotFoundException for the name.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
