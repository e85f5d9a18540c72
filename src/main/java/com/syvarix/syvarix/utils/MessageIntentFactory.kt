package com.syvarix.syvarix.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.receiver.AlarmReceiver
import com.syvarix.syvarix.service.WorkManagerKey

/**
 * Converts an SmsMessage2 to broadcast extras and back. Many fields are stored under keys whose
 * names differ from the field, for example isDelivered under KEY_NEED_SEND_SMS_IFNOTMSNGR, so keep
 * the two methods paired key by key.
 */
class MessageIntentFactory {

    /**
     * Reads back the extras that buildPendingIntent writes. Defaults apply when a key is absent:
     * attempts and subId become -5, and isNotify, isDeleted and isSpam become true.
     */
    fun fromBundle(context: Context, bundle: Bundle): SmsMessage2 {
        val messageFromBundle = SmsMessage2()
        val id = bundle.getString(WorkManagerKey.KEY_MSG_ID.name, "")
        // A missing or empty ID is only logged, and uuid keeps the value SmsMessage2() starts
        // with.
        if (id.isNullOrEmpty()) {
            AppLog.e("SaveMsgTest", " - ID IS EMPTY intent - ")
        } else {
            messageFromBundle.uuid = id
        }
        messageFromBundle.tag = bundle.getString(AlarmReceiver.extraNumber, "")
        messageFromBundle.title = bundle.getString(AlarmReceiver.extraName, "")
        messageFromBundle.category = bundle.getString(AlarmReceiver.extraText, "")
        messageFromBundle.locale = bundle.getString(AlarmReceiver.extraCallId, "")
        messageFromBundle.extra2 = bundle.getString(AlarmReceiver.extraFromSims, "")
        messageFromBundle.sequenceTag = bundle.getString(AlarmReceiver.extraPush, "")
        messageFromBundle.remoteId =  bundle.getString(AlarmReceiver.extraMessenger, "")
        messageFromBundle.subject = bundle.getString(AlarmReceiver.extraPathFileWhatsapp, "")
        messageFromBundle.pendingText = bundle.getString(AlarmReceiver.extraNameFileWhatsapp, "")

        messageFromBundle.isDelivered = bundle.getBoolean(WorkManagerKey.KEY_NEED_SEND_SMS_IFNOTMSNGR.name, false)
        messageFromBundle.lastError = bundle.getString(WorkManagerKey.KEY_MSG_MESSENGER_PACK_NAME.name, "")
        messageFromBundle.deliveryInfo = bundle.getString(WorkManagerKey.KEY_MSG_SID_PREBIOS_MSG.name, "")
        messageFromBundle.isEnabled = bundle.getBoolean(WorkManagerKey.KEY_MSG_B_FILE_SEPARATE.name, false)

        messageFromBundle.isNotify = bundle.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_PREOPEN.name, true)
        messageFromBundle.attempts = bundle.getInt(WorkManagerKey.KEY_MSG_ITYPE_FROM_PUSH.name, -5)
        messageFromBundle.isDeleted = bundle.getBoolean(WorkManagerKey.KEY_MSG_B_HAVE_WHTP.name, true)
        messageFromBundle.isSpam = bundle.getBoolean(WorkManagerKey.KEY_MSG_B_HAVE_VBR.name, true)
        messageFromBundle.isSent = bundle.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_SEND_EPMTYTEXT.name, false)
        messageFromBundle.simIndex = bundle.getInt(WorkManagerKey.KEY_MSG_ITYPE_MESSAGE.name, 0)
        messageFromBundle.contactName = bundle.getString(WorkManagerKey.KEY_MSG_SID_COMPANY_REPLY.name, "")
        messageFromBundle.extra = bundle.getString(WorkManagerKey.KEY_MSG_SID_CONTACT_CARD.name, "")

        messageFromBundle.subId = bundle.getInt(WorkManagerKey.KEY_MSG_CALL_TYPE.name, -5)
        messageFromBundle.priority = bundle.getInt(WorkManagerKey.KEY_MSG_ICOUNT_SEND.name, 0)
        messageFromBundle.isLocked = bundle.getBoolean(WorkManagerKey.KEY_MSG_B_FROM_RESEND_OPEN_LAST.name, false)
        messageFromBundle.isFlagged = bundle.getBoolean(WorkManagerKey.KEY_MSG_B_FROM_RESEND_OPEN.name, false)


        messageFromBundle.body = bundle.getString(WorkManagerKey.KEY_MSG_SDESCRIPTION.name, "")
        messageFromBundle.jsonMdFile = bundle.getString(WorkManagerKey.KEY_MSG_JSON_ARRAY_MD_FILE.name, "")
        messageFromBundle.isMuted = bundle.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_SEND_VCARD.name, false)

        // A non-empty value under extraPush replaces the uuid read above and marks the message
        // synced and visible. buildPendingIntent writes dateAsString under that key, so any
        // non-empty date sent there takes this path when read back.
        if (messageFromBundle.sequenceTag.length > 0) {
            messageFromBundle.uuid = messageFromBundle.sequenceTag
            messageFromBundle.synced = true
            messageFromBundle.visible = true
        }

        return messageFromBundle
    }

    fun buildPendingIntent(
            context: Context,
            message: SmsMessage2,
            id: Int,
            action: String,
            dateAsString: String?,
            fromIntegration: Boolean? = false,
            pendingIntent: PendingIntent? = null
    ): PendingIntent {

        val messageIntent = Intent(action)
        // The already-serialized jsonMdFile is preferred. Otherwise mdFiles is serialized with
        // Gson, and when both are empty "" is sent, which is also fromBundle's default.
        val mdFilesAsString = if (message.jsonMdFile.isNullOrEmpty()) {
            if (message.mdFiles.isNullOrEmpty()) ""
            else Gson().toJson(message.mdFiles)
        } else message.jsonMdFile

        messageIntent.putExtra(WorkManagerKey.KEY_MSG_ID.name, message.uuid)

        // fromBundle does not read extraCode or extraIntegration back.
        messageIntent.putExtra(AlarmReceiver.extraCode, id)
        messageIntent.putExtra(AlarmReceiver.extraIntegration, fromIntegration)
        messageIntent.putExtra(AlarmReceiver.extraNumber, message.tag)
        messageIntent.putExtra(AlarmReceiver.extraName, message.title)
        messageIntent.putExtra(AlarmReceiver.extraText, message.category)

        messageIntent.putExtra(AlarmReceiver.extraCallId, message.locale)
        messageIntent.putExtra(AlarmReceiver.extraFromSims, message.extra2)
        messageIntent.putExtra(AlarmReceiver.extraMessenger, message.remoteId)
        messageIntent.putExtra(AlarmReceiver.extraPathFileWhatsapp, message.subject)
        messageIntent.putExtra(AlarmReceiver.extraNameFileWhatsapp, message.pendingText)

        messageIntent.putExtra(WorkManagerKey.KEY_NEED_SEND_SMS_IFNOTMSNGR.name, message.isDelivered)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_MESSENGER_PACK_NAME.name, message.lastError)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_B_FILE_SEPARATE.name, message.isEnabled)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_SID_PREBIOS_MSG.name, message.deliveryInfo)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_B_NEED_PREOPEN.name, message.isNotify)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_ITYPE_FROM_PUSH.name, message.attempts)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_B_HAVE_WHTP.name, message.isDeleted)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_B_HAVE_VBR.name, message.isSpam)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_B_NEED_SEND_EPMTYTEXT.name, message.isSent)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_ITYPE_MESSAGE.name, message.simIndex)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_SID_COMPANY_REPLY.name, message.contactName)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_SID_CONTACT_CARD.name, message.extra)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_CALL_TYPE.name, message.subId)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_ICOUNT_SEND.name, message.priority)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_B_FROM_RESEND_OPEN_LAST.name, message.isLocked)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_B_FROM_RESEND_OPEN.name, message.isFlagged)

        messageIntent.putExtra(WorkManagerKey.KEY_MSG_SDESCRIPTION.name, message.body)

        // The inner PendingIntent is nested only when one is given; otherwise the key is absent.
        pendingIntent?.let {
            messageIntent.putExtra(AlarmReceiver.extraPending, pendingIntent)
        }

        messageIntent.putExtra(WorkManagerKey.KEY_MSG_JSON_ARRAY_MD_FILE.name, mdFilesAsString)
        messageIntent.putExtra(WorkManagerKey.KEY_MSG_B_NEED_SEND_VCARD.name, message.isMuted)

        // Only a non-null date is written; see fromBundle for how a non-empty one replaces uuid.
        dateAsString?.let {

            messageIntent.putExtra(AlarmReceiver.extraPush, dateAsString)
        }

        // The request code is id plus the intent's hashCode, and the Int sum wraps on overflow.
        // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused with these new
        // extras.
        return PendingIntent.getBroadcast(context, id + messageIntent.hashCode(), messageIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
