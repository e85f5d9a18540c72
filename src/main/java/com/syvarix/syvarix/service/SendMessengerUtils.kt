package com.syvarix.syvarix.service

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.work.OneTimeWorkRequest
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.SmsSender
import java.io.File
import java.net.URLEncoder

/**
 * Sends an SmsMessage2 through a messenger app by an intent to that app, and builds the WorkManager
 * requests that send it later. The message carries the number in tag (group when edited), the text
 * in category, the messenger package in lastError (empty: the default WhatsApp package) and the
 * file in subject or mdFiles.
 */
class SendMessengerUtils(private val context: Context) {

    companion object {
        const val TAG = "SendMessengerUtils"

        const val whatsAppPackage = "com.whatsapp"
        const val whatsAppBusinessPackage = "com.whatsapp.w4b"
        const val viberPackage = "com.viber.voip"
        const val businessPackage = whatsAppBusinessPackage
        const val viberPackageName = viberPackage
        const val whatsAppName = "WhatsApp"
        const val whatsAppBusinessName = "WhatsApp Business"
        const val viberName = "Viber"

        // Send types: the caller's reason for the send, written to the log.
        const val typePlain = 1
        const val typeMax = 2
        const val typeIntegra = 3
        const val typeMedia = 4
        const val typeViberAmo = 5
        const val TYPEMAX = typeMax

        fun getWhatsAppPackage() = whatsAppPackage
        fun getWhatsappPackage() = whatsAppPackage
        fun getWhatsAppBusinessPackage() = whatsAppBusinessPackage
        fun getViberPackage() = viberPackage
        fun getTypeIntegra() = typeIntegra
        fun getDefaultMode() = typePlain
    }

    object SendMode {
        const val none = 0
        const val typePlain = SendMessengerUtils.typePlain
        // An empty package means the default WhatsApp package.
        const val defaultError = ""
        fun messengerMode() = typeMax
    }

    /** The default WhatsApp package chosen in the settings. */
    fun getMessengerPackageName(): String = PrefHelper.getInstance().getDefaultWhatsAppPackage()

    /** With business set, the message goes to WhatsApp Business whatever its package says. */
    fun sendByMessageType(message: SmsMessage2, type: Int, business: Boolean = false) {
        if (business) message.lastError = whatsAppBusinessPackage
        AppLog.logger.info(TAG, " - sendByMessageType type = $type - pack = ${message.lastError} - ")
        if (packageOf(message) == viberPackage) sendViber(message) else sendMessengerMain(message, type)
    }

    fun sendMessage(message: SmsMessage2, type: Int = typePlain) = sendByMessageType(message, type)

    fun sendWithMode(message: SmsMessage2, type: Int) = sendByMessageType(message, type)

    fun sendMessengerWithMode(message: SmsMessage2, type: Int) = sendByMessageType(message, type)

    /** Files (and the text with them) when the message has any, the text alone otherwise. */
    fun sendMessengerMain(message: SmsMessage2, mode: Int = getDefaultMode()) {
        if (filesOf(message).isNotEmpty()) sendMessengerFiles(message) else sendMessenger(message, mode)
    }

    fun sendMessengerNow(message: SmsMessage2) = sendMessengerMain(message)

    fun sendMessengerSms(message: SmsMessage2) = sendMessenger(message)

    /** The text alone, after the pause the settings give after sending a file. */
    fun sendMessengerDelayed(message: SmsMessage2) {
        val seconds = PrefHelper.getInstance().getSecWaitAfterSendFile().toLongOrNull() ?: 3L
        Handler(Looper.getMainLooper()).postDelayed({ sendMessenger(message) }, seconds * 1000)
    }

    /** The text by the messenger's send link, limited to the message's package. */
    fun sendMessenger(message: SmsMessage2, mode: Int = getDefaultMode()) {
        val pack = packageOf(message)
        if (pack == viberPackage) {
            sendViber(message)
            return
        }
        val uri = Uri.parse("https://api.whatsapp.com/send?phone=${numberOf(message).replace("+", "")}" +
                "&text=${URLEncoder.encode(message.category ?: "", "UTF-8")}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (isInstalled(pack)) intent.setPackage(pack) else WhatsAppNotFoundToastShower(context)
        AppLog.logger.info(TAG, " - sendMessenger mode = $mode - pack = $pack - ")
        start(intent, message)
    }

    /** The files with the text as caption, addressed to the number's WhatsApp chat. */
    fun sendMessengerFiles(message: SmsMessage2) {
        val pack = packageOf(message)
        val uris = ArrayList<Uri>()
        for (file in filesOf(message)) {
            try {
                uris.add(FileProvider.getUriForFile(context, "com.syvarix.syvarix.provider", file))
            } catch (e: IllegalArgumentException) {
                ErrorReporter.logError("${TAG}_fileUri", e)
            }
        }
        if (uris.isEmpty()) {
            sendMessenger(message)
            return
        }
        if (!isInstalled(pack)) {
            WhatsAppNotFoundToastShower(context)
            return
        }
        val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_TEXT, message.category ?: "")
        intent.putExtra("jid", numberOf(message).replace(Regex("[^0-9]"), "") + "@s.whatsapp.net")
        intent.setPackage(pack)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(intent, message)
    }

    /** Viber takes the text by a share intent; the chat is picked in Viber. */
    fun sendViber(message: SmsMessage2) {
        if (!isInstalled(viberPackage)) {
            WhatsAppNotFoundToastShower(context)
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, message.category ?: "")
        intent.setPackage(viberPackage)
        start(intent, message)
    }

    /** Request for WorkManagerSendMessageMessengerWorker, one step of a planner run. */
    fun createWorkRequest(message: SmsMessage2, position: Int, count: Int, araCallId: Array<String>): OneTimeWorkRequest =
            plannerRequest(message, position, count, araCallId, WorkManagerKey.TAG_WORK_SEND_WHATS_APP, WorkManagerKey.TAG_WORK_SEND_WHATS_APP_API)

    /** Same as createWorkRequest, under the file-send tags. */
    fun createSendFileWorkRequest(message: SmsMessage2, position: Int, count: Int, araCallId: Array<String>): OneTimeWorkRequest =
            plannerRequest(message, position, count, araCallId, WorkManagerKey.TAG_WORK_SEND_FILE_WHTP, WorkManagerKey.TAG_WORK_SEND_FILE_WHTP_API)

    /** Request for WorkManagerMessengerSendFileAutoReply and the time it was planned for (ms). */
    fun createSendWorkRequest(message: SmsMessage2): Pair<OneTimeWorkRequest, Long> {
        val request = OneTimeWorkRequest.Builder(WorkManagerMessengerSendFileAutoReply::class.java)
                .setInputData(MessagesUtil.instance.toWorkData(message))
                .addTag(WorkManagerKey.TAG_WORK_SEND_WHATS_AUTOREPLY.name)
                .addTag(WorkManagerKey.TAG_WORK_SEND_WHATS_AUTOREPLY_API.name)
                .build()
        return Pair(request, System.currentTimeMillis())
    }

    private fun plannerRequest(message: SmsMessage2, position: Int, count: Int, araCallId: Array<String>,
                               tag: WorkManagerKey, apiTag: WorkManagerKey): OneTimeWorkRequest {
        val data = androidx.work.Data.Builder()
                .putAll(MessagesUtil.instance.toWorkData(message))
                .putBoolean(WorkManagerKey.KEY_MSG_B_FROM_PLANNER.name, true)
                .putInt(WorkManagerKey.KEY_MSG_PLANER_CURRENT_POS.name, position)
                .putInt(WorkManagerKey.KEY_MSG_PLANER_ALL_COUNT_MSG.name, count)
                .putStringArray(WorkManagerKey.KEY_MSG_ARA_CALLID_FOR_CANCEL.name, araCallId)
                .build()
        return OneTimeWorkRequest.Builder(WorkManagerSendMessageMessengerWorker::class.java)
                .setInputData(data)
                .addTag(tag.name)
                .addTag(apiTag.name)
                .build()
    }

    private fun packageOf(message: SmsMessage2): String {
        val pack = message.lastError
        return if (pack.isNullOrEmpty()) getMessengerPackageName() else pack
    }

    private fun numberOf(message: SmsMessage2): String {
        val edited = message.group
        return if (edited.isNullOrEmpty()) message.tag ?: "" else edited
    }

    private fun filesOf(message: SmsMessage2): List<File> {
        val paths = ArrayList<String>()
        message.mdFiles?.forEach { it.filePathAbs?.let { path -> paths.add(path) } }
        if (paths.isEmpty() && !message.subject.isNullOrEmpty()) paths.add(message.subject!!)
        if (message.muted) PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_PATCH_FILE_VCF_GENERATED)?.let { paths.add(it) }
        return paths.map { File(it) }.filter { it.exists() }
    }

    private fun isInstalled(pack: String): Boolean = try {
        context.packageManager.getPackageInfo(pack, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Starts the messenger and keeps the opened message for the history. */
    private fun start(intent: Intent, message: SmsMessage2) {
        // Started from a non-Activity context, except on API 24 and 25 as elsewhere in the app.
        if (Build.VERSION.SDK_INT !in 24..25) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            WhatsAppNotFoundToastShower(context)
            ErrorReporter.logError(TAG, e)
            return
        }
        if (message.lastError.isNullOrEmpty()) message.lastError = packageOf(message)
        // Opened, not yet sent: WhatsappAccessibilityService presses Send and marks it sent, else the planner
        // (WorkManagerResendMsngrOpenMessage) reopens it, counting the opens in icountSend
        message.owner = SmsSender.msngrOpenKey
        message.priority++
        MessagesUtil.instance.saveMessage(message).subscribe(SendTimeLogger, SendMessengerSaveErrorLogger)
    }
}
