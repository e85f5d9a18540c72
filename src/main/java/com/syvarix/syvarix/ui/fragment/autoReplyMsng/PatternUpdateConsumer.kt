/*
 * Handles the outcome of a pattern update. On success it finds or creates the auto-reply rule for
 * the sender in messageRef and sends a fixed confirmation text back through the notification's
 * RemoteInput and PendingIntent. It may then show a local notification, and it saves the rule and
 * a history message. Every step reads the current message from messageRef, so it must be set
 * before accept runs with true. On false it only logs.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyHistoryMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref
import org.joda.time.DateTime

/**
 * localBundle and localIntent are written in place on each successful accept and then passed to
 * pendingIntent.
 */
class PatternUpdateConsumer(private val messageRef: Ref.ObjectRef<AutoReplyMessage?>, private val context: Context, private val remoteInputs: Array<RemoteInput>, private val localBundle: Bundle, private val localIntent: Intent, private val pendingIntent: PendingIntent) : Consumer<Boolean> {
  override fun accept(isSuccess: Boolean) {
    if (isSuccess) {
      Observable.just(messageRef.element?.numberAdress)
        .flatMap { number ->
          AppLog.logger.info(AutoReplyMsgUtils.tag, " - flatmap - getContactAutoReply - ")
          // The emitted number is not used; it is read again from messageRef. The returned pair
          // counts as a stored rule only when its first value is 1.
          AutoReplyContactInfoUtils.instance.getContactAutoReply(messageRef.element?.numberAdress!!)
        }
        .map { mdContactInfo -> // Pair<Int, AutoReplyRule?>
          AppLog.logger.info(AutoReplyMsgUtils.tag, " - map - mdContactInfo in and out - ")
          val contact: AutoReplyRule?
          if (mdContactInfo.first == 1) {
            // Existing rule: it takes the new incoming text, and its name and number are replaced
            // only when either differs from the message.
            contact = mdContactInfo.second
            contact?.incomingText = messageRef.element?.textIncomingMsg
            // `and` evaluates both sides, and one mismatch copies both fields. Example: same
            // number, new name "Ann" sets the name to "Ann" and rewrites the same number.
            if ((contact?.nameAdress == messageRef.element?.nameAdress) and (contact?.numberAdress == messageRef.element?.numberAdress)) {
              AppLog.logger.info(AutoReplyMsgUtils.tag, " - Данные НЕ изменились НомерИмя - ")
            } else {
              contact?.nameAdress = messageRef.element?.nameAdress
              contact?.numberAdress = messageRef.element?.numberAdress
              AppLog.logger.info(AutoReplyMsgUtils.tag, " - Данные изменились Номер Имя - ")
            }
            AppLog.logger.info(AutoReplyMsgUtils.tag, " - map - mdContactInfo in and out 2 - ")
            AppLog.logger.info(AutoReplyMsgUtils.tag, " ------ getContactAutoReply -  contact?.lastpackName = " + contact?.fromPackName
              + " - msgReplyA.from_pack_name " + messageRef.element?.fromPackName + " - ")
            // fromPackName is overwritten every time, so the rule always carries the source
            // package of the latest message.
            contact?.fromPackName = messageRef.element?.fromPackName
            AppLog.logger.info(AutoReplyMsgUtils.tag, " ------ getContactAutoReply -  contact?.lastpackName = " + contact?.fromPackName
              + " - msgReplyA.from_pack_name " + messageRef.element?.fromPackName + " - ")
          } else {
            // No stored rule: a new one is built. With no name, the number stands in, e.g. name
            // null and number "+100" give nameAdress "+100". createTime is epoch milliseconds.
            val newContact = AutoReplyRule()
            newContact.incomingText = messageRef.element?.textIncomingMsg
            newContact.nameAdress = messageRef.element?.nameAdress ?: messageRef.element?.numberAdress
            newContact.numberAdress = messageRef.element?.numberAdress
            newContact.fromGroup = messageRef.element?.isFromGroup ?: false
            newContact.createTime = DateTime.now().millis
            newContact.fromPackName = messageRef.element?.fromPackName
            AppLog.logger.info(AutoReplyMsgUtils.tag, " ------ getContactAutoReply null create new -  newContact.lastpackName = " + newContact.fromPackName
              + " - msgReplyA.from_pack_name " + messageRef.element?.fromPackName
              + " - newContact.new_incoming_text = " + newContact.incomingText + " - ")
            contact = newContact
            AppLog.logger.info(AutoReplyMsgUtils.tag, " - map - mdContactInfo in and out 2- ")
          }
          contact
        }
        .subscribe({ contact ->
          AppLog.logger.info("TestEditPatternWh", " - Обновление шаблона прошло успешно - ")
          // The same localized string is both stored as the rule's textOut and sent as the reply.
          val newText = context.getString(R.string.whatsapi_text_pattern_edited)
          contact?.textOut = newText
          // Each RemoteInput gets the text under its own result key, and addResultsToIntent then
          // attaches the bundle to localIntent.
          for (remoteInput in remoteInputs) {
            localBundle.putCharSequence(remoteInput.resultKey, newText)
          }
          RemoteInput.addResultsToIntent(remoteInputs, localIntent, localBundle)
          try {
            // If the PendingIntent is canceled, the error is reported and the handler returns, so
            // no notification and no save happen.
            pendingIntent.send(context, 0, localIntent)
          } catch (ex: PendingIntent.CanceledException) {
            ErrorReporter.CrashReporter.report(AutoReplyMsgUtils.tag + "PendingCancelExp", ex)
            ex.printStackTrace()
            AppLog.logger.error("", "replyToLastNotification error: " + ex.localizedMessage)
            return@subscribe
          }

          // notification id derived from the current time
          val timeSend = DateTime.now().toString()
          // The int id comes from hashing a fixed prefix plus the current time string.
          val idmessage_send = ("fCreateSendAutoReply" + timeSend).hashCode()

          // The notification shows unless this preference has been set to false.
          val isNotifyShow = PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_STATE_NOTIFICATION)
          if (isNotifyShow) {
            val title = context.getString(R.string.notify_autoreply_title)
            val contentT = context.getString(R.string.notify_autoreply_text_ptrnupdatetext)
            val an = AutoReplyNotifier(context)
            // Missing values fall back to "---" for the number and empty strings or false for the
            // rest.
            an.show(idmessage_send, false, "", title, contentT, messageRef.element?.numberAdress
              ?: "---", contact?.idContact
              ?: "", contact?.fromPackName
              ?: "", contact?.fromGroup ?: false)
          }

          // The history entry copies the rule after the edits above, so it records the
          // confirmation text and the latest package.
          val msgReplySend = AutoReplyMessage()
          msgReplySend.numberAdress = contact?.numberAdress
          msgReplySend.timeCreate = DateTime.now().millis
          msgReplySend.textOutMsg = contact?.textOut
          msgReplySend.textIncomingMsg = contact?.incomingText
          msgReplySend.fromPackName = contact?.fromPackName
          msgReplySend.isFromGroup = contact?.fromGroup ?: false
          msgReplySend.idContact = contact?.idContact
          // Both saves are started and not awaited, and they run independently of each other.
          AutoReplyContactInfoUtils.instance.saveContactInfo(contact!!).subscribe { }
          AutoReplyHistoryMsgUtils.SharedInstance.getInstance().saveMessage(msgReplySend).subscribe { }
        }, { it.printStackTrace() })
    } else {
      // On failure only a log line is written, with no reply or save.
      AppLog.logger.info("TestEditPatternWh", " - Обновление шаблона Ошибка - ")
    }
  }
}
