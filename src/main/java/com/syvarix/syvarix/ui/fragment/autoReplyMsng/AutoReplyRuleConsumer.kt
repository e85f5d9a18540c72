/*
 * Processes one matched auto-reply rule per emission: the rule's outgoing text gets an
 * advertisement appended unless a subscription supplies its own, and then the reply is either
 * skipped or sent through the notification's reply action that runner holds. The runner supplies
 * the shared state: context, pending intent, remote inputs, bundle, intent, the posted
 * notification and the utils helper. accept() fills runner's bundle and fires its pending intent.
 * Every sending branch then sends queued messages, saves the contact, saves an AutoReplyMessage
 * history record and calls sendQrCode. Files and vcards are not sent directly; they are scheduled
 * through AutoReplyMsgUtils.scheduleReply.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.PhoneRecord
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.ContactExistsUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyHistoryMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.otherservice.OtherServiceIntegration
import com.syvarix.syvarix.utils.AdditionalWorkUtil
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.functions.Consumer
import io.realm.Realm
import org.jetbrains.anko.runOnUiThread
import org.joda.time.DateTime

/**
 * An RxJava Consumer of AutoReplyRule. runner provides the reply channel, context and helpers,
 * while uiContext is used for one thing only: posting the call notifier onto the UI thread.
 */
internal class AutoReplyRuleConsumer<T>(
    private val runner: AutoReplyRunner,
    private val uiContext: Context
) : Consumer<AutoReplyRule> {
    /**
     * Failures in contact creation, the callback record, group name cleanup, the optional first
     * pending-message flush and the file branch are caught and reported through ErrorReporter.
     * Exceptions elsewhere are not caught here and leave accept() early.
     */
    @Throws(Exception::class)
    override fun accept(autoReplyRule: AutoReplyRule) {
        // These values are logged before the reply branch overwrites lastSendText, so the log
        // shows the state the rule arrived with.
        AppLog.logger.info(
            "Test_LastSendText", " ----- SUBS ------ \n" +
                    " - it.last_send_text = " + autoReplyRule.lastSendText + " - \n" +
                    " - it.pre_last_send_text = " + autoReplyRule.preLastSendText + " - \n" +
                    " -----------------------------------------------"
        )
        AppLog.logger.info(
            "Test_Action_Multi",
            "--- iCurrentActionMultiLevel = " + autoReplyRule.currentActionMultiLevel + " -\n" +
                    "- PreLastText = " + autoReplyRule.preLastSendText + " \n" +
                    "-  it.last_send_text = " + autoReplyRule.lastSendText
        )

        // Records which package the message came from and the incoming text that triggered this
        // rule.
        AppLog.logger.info(
            AutoReplyMsgUtils.tag,
            " ------ it MDAutoReplyContact - it.lastpackName = " + autoReplyRule.lastPackName + " - it.new_incoming_text = " + autoReplyRule.newIncomingText + " - "
        )
        // textReply is what the reply action sends and what the text notifications show. It gains
        // the advertisement below, while lastSendText and the history record keep the bare rule
        // text.
        var textReply: String?
        textReply = autoReplyRule.rule?.outgoingText
        // If there is no rule this defaults to false. It only matters after it is combined with
        // the subscription and group checks when isNeedSendfile is computed.
        val hasFile = autoReplyRule.rule?.hasFile ?: false
        val sendLimitChecker =
            SendLimitChecker.instance
        // The pair is used here as follows: first chooses the subscribed path, and second is text
        // appended to the reply on that path.
        val pair = sendLimitChecker.recipientInfo
        val has_subscribe_appwhatsapp = pair.first
        val textAdvertisment = pair.second
        // On the subscribed path the extra text is appended only when it is non-empty. For
        // example, "Hi" with "Visit us" becomes "Hi\n\nVisit us", and with an empty second value
        // it stays "Hi".
        if (has_subscribe_appwhatsapp) {
            if (!textAdvertisment.isNullOrEmpty()) {
                textReply += "\n\n" + textAdvertisment
            }
        } else {
            // Without a subscription the advertisement comes from the loaded config, so it is
            // whatever the config currently holds.
            val advertisement: String? =
                ConfigUtil.instanceLazy.config?.textWhatsapp

            // The first config text wins when it is non-empty. Otherwise the config's
            // advertisement text is used, and "" if both are null.
            val advertisementSms = if (advertisement.isNullOrEmpty()) {
                //Если для WhatsApp текст отсутствует то берет для SMS
                ConfigUtil.instanceLazy.config?.advertisement?.text
            } else {
                advertisement
            } ?: ""

            // The separator is appended even when the advertisement resolved to "", so "Hi"
            // becomes "Hi\n\n" in that case.
            textReply += "\n\n" + advertisementSms
            // The preference defaults to true, so an unset key lets the free mode keep replying.
            // Only an explicit false takes the shutdown path.
            if (!PrefHelper.getInstance().getBooleanDefaultTrue(
                    PrefHelper.Key.KEY_AUTOREPLY_CAN_WORK_IFNPRM
                )
            ) {
                //& Если работа без премиума не разрешена, то выключает автоответ и выходит
                PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_AUTOREPLY_MAIN_STATE, false)
                // The license count is formatted into the title string resource shown to the user.
                val countLicense = AdditionalWorkUtil.licenseCount
                val title = runner.context.getString(R.string.count_license_has_buy_premium, countLicense)
                val notify = runner.context.getString(R.string.chat_bot_not_available_need_premium)
                // The notification tells the user why replies stopped. The main-state preference
                // was already switched off just above.
                NotificationUtil(runner.context).showNotification(
                    notify,
                    title
                )
                // Leaving here means nothing is sent, no queued message is flushed, no contact or
                // history is saved, and the final log line is skipped.
                return
            }
        }
        // The raw rule text is re-read here because textReply may already carry the advertisement,
        // and so would not be empty even for an empty rule. A missing rule also counts as empty.
        val sendEmptyMessage: String? = autoReplyRule.rule?.outgoingText
        if (sendEmptyMessage.isNullOrEmpty()) { //## Если правило пустое
            AppLog.logger.info(
                AutoReplyMsgUtils.tag,
                " - Автоответ не прошел фильтра - "
            )
            // Even with no reply text, queued messages for this rule are still flushed. A failure
            // is reported but does not stop the contact save or the integration call below.
            try {
                runner.utils.sendPendingMessages(autoReplyRule, runner.context)
            } catch (e: Exception) {
                ErrorReporter.reportError(AutoReplyMsgUtils.tag + "_fCheckArrayMessageForSend", e)
                e.printStackTrace()
            }
            // The contact is saved only when the rule asks for it. SaveContactSuccessLogger and
            // SaveContactErrorLogger handle the result, so the save does not block this method.
            if (autoReplyRule.isNeedSaveContact) {
                //& Сохранить или проапдейтить контакт в базе of SaveContact
                AutoReplyContactInfoUtils.getInstance().saveContact(autoReplyRule)
                    .subscribe(
                        SaveContactSuccessLogger,
                        SaveContactErrorLogger
                    )
            }
            val otherServiceIntegration =
                OtherServiceIntegration()
            // This path passes true, while each path that fires the reply action passes false
            // after the send.
            otherServiceIntegration.onAutoReplyNotificationPosted(
                runner.msgReplyA,
                runner.context, runner.statusBarNotification, true
            )
        } else {
            // Both flags are reset before any send attempt, so they end up false whichever branch
            // follows and even if the send fails.
            autoReplyRule.filterPassed = false
            autoReplyRule.replyPending = false
            // The reply text that is sent, without the advertisement: the history and the contact card show it.
            autoReplyRule.lastSendText = sendEmptyMessage
            // A rule marked for the ignore list sets compareDone here. Nothing else in this method
            // reads compareDone.
            if (autoReplyRule.rule!!.addToIgnoreList) {
                autoReplyRule.compareDone = true
            }
            // добавить как нового контакт
            if (!autoReplyRule.isContactSaved and autoReplyRule.rule!!.addToContacts) {
                try {
                    // The contact is created only with an active tariff. Without one, this step is
                    // silently skipped and the reply still goes out.
                    if (sendLimitChecker.isTariffActive) {
                        // The display name is built from the rule's name or the default, followed
                        // by the number and a suffix. For example, "Shop" and "555" give "Shop 555
                        // ChatBot".
                        val data = autoReplyRule.rule!!.addNameContact ?: "ChatBot Contact"
                        val nameAdd =
                            data + " " + autoReplyRule.numberAddress + " ChatBot"
                        val vdata = ContactExistsUtils()
                        vdata.addNewContact(
                            runner.context,
                            nameAdd,
                            autoReplyRule.numberAddress ?: "404404404"
                        )
                    }
                } catch (ex: Exception) {
                    // A failure to add the contact is only reported and logged, and the reply
                    // continues.
                    ErrorReporter.reportError("ContactExistsUtils", ex)
                    AppLog.logger.error(AutoReplyMsgUtils.tag, " - ERROR add new contact - ")
                }
            }
            //& Из настроек правила
            if (autoReplyRule.rule!!.isCallbackAction) {
                try {
                    // The call-back record holds the sender's name or "", the normalized number or
                    // a normalized "", the processed flag set, the current time in milliseconds
                    // and the contact id as its note.
                    val phoneRecord =
                        PhoneRecord().apply {
                            nameValue = autoReplyRule.name ?: ""
                            phoneValue = PrefixUtil.getInstanceLazy()
                                .normalizeNumber(autoReplyRule.numberAddress ?: "")
                            processedValue = true
                            val date = DateTime.now()
                            dateValue = date.millis
                            noteValue = autoReplyRule.idContact
                        }

                    // The record is written in a single Realm transaction. `use` closes the
                    // default instance afterwards, even if the transaction throws.
                    Realm.getDefaultInstance().use { realm -> realm.executeTransaction(SaveContactTransaction(phoneRecord)) }

                    // The notifier is posted to the UI thread through uiContext, so it runs after
                    // accept() has moved on.
                    uiContext.runOnUiThread(PushCallNotifier(phoneRecord))

                    // sendStarted and sendCount change only when the record is built, stored and
                    // posted without an exception. In the error case both stay as they were.
                    autoReplyRule.sendStarted = true
                    autoReplyRule.sendCount = autoReplyRule.sendCount + 1
                } catch (e: Exception) {
                    AppLog.logger.info(AutoReplyMsgUtils.tag, " - Error create call PUSH = $e - ")
                    e.printStackTrace()
                    ErrorReporter.reportError(AutoReplyMsgUtils.tag + "CreateCallPush", e)
                }
            }
            //&------ INCREMENT COUNT AUTOREPLY SEND
            PrefHelper.getInstance().incrementIntValue(PrefHelper.Key.KEY_COUNT_AUTOREPLY_SEND)
            // The global send counter above is incremented before any send, so it counts every
            // reply attempt, including one whose reply action later fails. The record built here
            // is saved to history only after a sending branch completes.
            val msgReply = AutoReplyMessage()
            msgReply.numberAddress = autoReplyRule.numberAddress
            msgReply.timeCreate = DateTime.now().millis
            // The history keeps the bare rule text without the advertisement, because lastSendText
            // was set from the raw outgoing text.
            msgReply.textOutMsg = autoReplyRule.lastSendText
            msgReply.autoreplyMsgId = autoReplyRule.rule?.uuid
            msgReply.priority = autoReplyRule.rule!!.priority
            // If no condition type is available, -1 is stored.
            msgReply.typeUslAutoreply = autoReplyRule.rule?.sendConditionType ?: -1
            msgReply.textIncomingMsg = autoReplyRule.newIncomingText
            msgReply.fromPackName = autoReplyRule.lastPackName
            msgReply.fromGroup = autoReplyRule.isFromGroup
            msgReply.idContact = autoReplyRule.idContact
            // Only a rule with condition type 0 gets its first-create time set to this message's
            // time. Other types leave it untouched.
            if (autoReplyRule.rule?.sendConditionType == 0) autoReplyRule.setFirstCreateTime(msgReply.timeCreate)
            // The rule takes the history record's id and time, so the saved contact and the
            // history entry refer to the same message.
            autoReplyRule.messageId = msgReply.messageId
            autoReplyRule.createTime = msgReply.timeCreate
            // The incoming text that triggered this reply becomes the rule's stored incoming text.
            autoReplyRule.incomingText = autoReplyRule.newIncomingText

            // Outside groups nameNumber is the contact's number, or "".
            var nameNumber = autoReplyRule.numberAddress ?: ""
            // In groups the notification target becomes the cleaned group name, which is also
            // written back into the rule.
            try {
                if (autoReplyRule.isFromGroup) {
                    nameNumber = autoReplyRule.groupName ?: ""
                    // The greedy pattern deletes everything up to and including the last "@" that
                    // has at least one character before it. For example, "a@b@c" becomes "c",
                    // while "@x" stays "@x".
                    nameNumber =
                        nameNumber.replace(".+(\\@)".toRegex(), "") //#clean Gruppname >>>
                    autoReplyRule.groupName = nameNumber
                }

            } catch (e: Exception) {
                // On failure nameNumber keeps whatever value it had reached, and the reply goes
                // on.
                AppLog.logger.info(AutoReplyMsgUtils.tag, e.message ?: "")
                ErrorReporter.reportError(AutoReplyMsgUtils.tag + "isGroupEditNameForNoty", e)
                e.printStackTrace()
            }
            // A file is sent only with an active subscription, outside groups and when the rule
            // has a file. For example, a group message with a file gives false. The
            // non-short-circuit `and` evaluates every operand.
            var isNeedSendfile =
                SendLimitChecker.instance.getHasActiveSubscription() and (!autoReplyRule.isFromGroup and hasFile)
            var isNeedSendVcard = autoReplyRule.rule?.isNeedSendVcard ?: false
            // If the sender is no known contact, both are dropped and the plain text path below is
            // taken.
            if (!runner.msgReplyA.element!!.isKnownContact) {
                isNeedSendfile = false
                isNeedSendVcard = false
            }
            // If either a file or a vcard is wanted, the branch below is taken. Otherwise the
            // plain text branch at the end runs.
            if (isNeedSendfile || isNeedSendVcard) {
                //## OTRABOTKA
                try {
                    // A missing rule counts as having no md files. In that case the text goes
                    // through the reply action with an optional vcard scheduled; otherwise the
                    // file branch further down runs.
                    if (!(autoReplyRule.rule?.hasMdFiles() ?: false)) {
                        // Every remote input key receives the same textReply, advertisement
                        // included, in runner's bundle. addResultsToIntent then attaches that
                        // bundle to runner's intent before it is sent.
                        for (input in runner.remoteInputs) {
                            runner.localBundle.putCharSequence(input.resultKey, textReply)
                        }
                        RemoteInput.addResultsToIntent(
                            runner.remoteInputs,
                            runner.localIntent,
                            runner.localBundle
                        )
                        // A cancelled reply intent is caught right here, so scheduling,
                        // notifications and the saves after it still run even though the text was
                        // not delivered.
                        try {
                            //&------ отправить автоответ -------------
                            runner.pendingIntent.send(runner.context, 0, runner.localIntent)

                            OtherServiceIntegration().forwardAutoReplyMessage(
                                autoReplyRule,
                                "ЧатБот ответил"
                            )

                            OtherServiceIntegration().onAutoReplyNotificationPosted(
                                runner.msgReplyA,
                                runner.context,
                                runner.statusBarNotification,
                                false
                            )
                        } catch (e: PendingIntent.CanceledException) {
                            ErrorReporter.reportError(AutoReplyMsgUtils.tag + "PendingCancelExp", e)
                            e.printStackTrace()
                            AppLog.logger.error(
                                "",
                                "replyToLastNotification error: " + e.localizedMessage
                            )
                        }
                        // The notification id is the hash of a fixed prefix plus the current time
                        // as a string, so replies made at different moments get different ids.
                        val notyAutoReplyId = DateTime.now().toString()
                        val replyNotifyId = ("fCreateSendAutoReply" + notyAutoReplyId).hashCode()
                        // The vcard is scheduled with an empty text because the reply text was
                        // already sent above. The returned pair feeds the notification body and
                        // the notifier.
                        if (isNeedSendVcard) {
                            //## создать задание на отправку вкаард
                            val stringPair = AutoReplyMsgUtils.scheduleReply(
                                runner.utils,
                                autoReplyRule.numberAddress!!,
                                autoReplyRule.lastPackName!!,
                                "",
                                autoReplyRule.rule!!,
                                autoReplyRule.rule?.isNeedSendVcard ?: false,
                                false,
                                replyNotifyId.toString(), runner.context
                            )
                            // The notification preference defaults to true, so it is shown unless
                            // turned off explicitly.
                            if (PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_STATE_NOTIFICATION)) {
                                //& Notification show
                                val notyTitleOtvetil = runner.context.getString(
                                    R.string.autoreply_notify_title_send_file
                                )
                                // The body is formatted from the number, the first value of the
                                // scheduling result, the name, the bare sent text and the rule's
                                // file name.
                                val notyTextOtvetil = runner.context.getString(
                                    R.string.autoreply_notify_body_send_file,
                                    autoReplyRule.numberAddress,
                                    stringPair.first,
                                    autoReplyRule.name,
                                    autoReplyRule.lastSendText,
                                    autoReplyRule.rule?.fileName
                                )
                                AutoReplyNotifier(runner.context).showAutoReply(
                                    replyNotifyId,
                                    true,
                                    stringPair.second,
                                    notyTitleOtvetil,
                                    notyTextOtvetil,
                                    autoReplyRule.numberAddress!!,
                                    autoReplyRule.idContact,
                                    autoReplyRule.lastPackName ?: "",
                                    autoReplyRule.isFromGroup
                                )
                            }
                        } else {
                            //#Только текст
                            if (PrefHelper.getInstance().getBooleanDefaultTrue(
                                    PrefHelper.Key.KEY_AUTOREPLY_STATE_NOTIFICATION
                                )
                            ) {
                                //& Notification show
                                //##------------- AUTOREPLY SEND NOTIFICATION ----------------
                                val notyTitleOtvetil1 = runner.context.getString(
                                    R.string.notify_autoreply_title
                                )
                                // This branch is also reached when only a file was wanted and the
                                // rule has no md files. In that case only text was sent, and
                                // nothing was scheduled. The notification shows textReply,
                                // advertisement included, addressed to nameNumber.
                                val notyTextOtvetil1 = runner.context.getString(
                                    R.string.notify_autoreply_text,
                                    nameNumber,
                                    autoReplyRule.name,
                                    textReply
                                )
                                AutoReplyNotifier(runner.context).showAutoReply(
                                    replyNotifyId,
                                    false,
                                    "",
                                    notyTitleOtvetil1,
                                    notyTextOtvetil1,
                                    nameNumber,
                                    autoReplyRule.idContact,
                                    autoReplyRule.lastPackName ?: "",
                                    autoReplyRule.isFromGroup
                                )
                            }
                        }
                        //## Отправить созданные сообщения в очереь отправки
                        runner.utils.sendPendingMessages(autoReplyRule, runner.context)

                        // The contact and the history are saved only after the send attempt and
                        // the queue flush. The consumers passed to subscribe handle the results.
                        AutoReplyContactInfoUtils.getInstance().saveContact(autoReplyRule)
                            .subscribe(ContactEditActionLogger(autoReplyRule))

                        AutoReplyHistoryMsgUtils.getInstance().saveHistory(msgReply)
                            .subscribe(SaveContactInfoLoggerTwo)

                        // sendQrCode is called last in this branch, after the contact and the
                        // history have been saved.
                        runner.utils.sendQrCode(autoReplyRule, runner.context)
                    } else { //## OTRABOTKA
                        val notyAutoReplyId2 = DateTime.now().toString()
                        val replyNotifyId2 = ("fCreateSendAutoReply" + notyAutoReplyId2).hashCode()
                        // If the rule gives no value, isSeparateFile defaults to true. In that
                        // case the text goes out now through the reply action, and then the file
                        // is scheduled with an empty text. With false nothing goes through the
                        // reply action, and the file is scheduled with lastSendText, which has no
                        // advertisement. The value of the if is the pair returned by whichever
                        // scheduleReply call runs.
                        val autoreplyData = if (autoReplyRule.rule?.isSeparateFile ?: true) {
                            for (input in runner.remoteInputs) {
                                runner.localBundle.putCharSequence(input.resultKey, textReply)
                            }
                            RemoteInput.addResultsToIntent(
                                runner.remoteInputs, runner.localIntent,
                                runner.localBundle
                            )
                            try {
                                // As in the branch above, a cancelled intent is only reported, and
                                // the file is still scheduled afterwards.
                                runner.pendingIntent.send(
                                    runner.context,
                                    0, runner.localIntent
                                )

                                OtherServiceIntegration().forwardAutoReplyMessage(
                                    autoReplyRule,
                                    "ЧатБот ответил"
                                )

                                OtherServiceIntegration().onAutoReplyNotificationPosted(
                                    runner.msgReplyA,
                                    runner.context,
                                    runner.statusBarNotification,
                                    false
                                )

                            } catch (e: PendingIntent.CanceledException) {
                                ErrorReporter.reportError(AutoReplyMsgUtils.tag + "PendingCancelExp", e)
                                e.printStackTrace()
                                AppLog.logger.error(
                                    "",
                                    "replyToLastNotification error: " + e.localizedMessage
                                )
                            }
                            AutoReplyMsgUtils.scheduleReply( //ACTION + FILE
                                runner.utils,
                                autoReplyRule.numberAddress!!,
                                autoReplyRule.lastPackName!!, "",
                                autoReplyRule.rule!!, autoReplyRule.rule?.isNeedSendVcard ?: false, false,
                                replyNotifyId2.toString(), runner.context
                            )
                        } else {
                            AutoReplyMsgUtils.scheduleReply( //ACTION + FILE
                                runner.utils,
                                autoReplyRule.numberAddress!!,
                                autoReplyRule.lastPackName!!,
                                autoReplyRule.lastSendText!!,
                                autoReplyRule.rule!!, autoReplyRule.rule?.isNeedSendVcard ?: false, false,
                                replyNotifyId2.toString(), runner.context
                            )
                        }
                        // The file notification uses the pair returned by scheduleReply, whichever
                        // of the two calls produced it.
                        if (PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_STATE_NOTIFICATION)) {
                            //& Notification show
                            val notyTitleOtvetil2 = runner.context.getString(
                                R.string.autoreply_notify_title_send_file
                            )
                            val notyTextOtvetil2 = runner.context.getString(
                                R.string.autoreply_notify_body_send_file,
                                autoReplyRule.numberAddress,
                                autoreplyData.first,
                                autoReplyRule.name,
                                autoReplyRule.lastSendText,
                                autoReplyRule.rule?.fileName
                            )
                            AutoReplyNotifier(runner.context).showAutoReply(
                                replyNotifyId2,
                                true,
                                autoreplyData.second,
                                notyTitleOtvetil2,
                                notyTextOtvetil2,
                                autoReplyRule.numberAddress!!,
                                autoReplyRule.idContact, autoReplyRule.lastPackName ?: "",
                                autoReplyRule.isFromGroup
                            )
                        }
                        //## Отправить созданные сообщения в очереь отправки
                        runner.utils.sendPendingMessages(autoReplyRule, runner.context)

                        // Here too the contact, history and QR steps run after scheduling, with
                        // their own consumers.
                        AutoReplyContactInfoUtils.getInstance().saveContact(autoReplyRule)
                            .subscribe(SaveContactActionConsumer(autoReplyRule))

                        AutoReplyHistoryMsgUtils.getInstance().saveHistory(msgReply)
                            .subscribe(SaveContactInfoLogger)

                        runner.utils.sendQrCode(autoReplyRule, runner.context)
                    }
                } catch (ex: Exception) {
                    // Any exception in the file branch ends it at that point, so later steps such
                    // as saving history may be skipped. The log includes the rule's multi-level
                    // value.
                    AppLog.logger.info(
                        "CHECK_ACTION_EDIT", " - ERROR - =  " + ex.message +
                                " - it.iCurrentActionMultiLevel = " + autoReplyRule.currentActionMultiLevel + " - "
                    )
                    ErrorReporter.reportError(AutoReplyMsgUtils.tag + "sendFileCreateWorkman", ex)
                    ex.printStackTrace()
                }
            } else {
                //## OTRABOTKA - TEKST
                for (input in runner.remoteInputs) {
                    // The text is put under every remote input key, just as in the other branches,
                    // before the intent is sent.
                    runner.localBundle.putCharSequence(input.resultKey, textReply)
                }
                RemoteInput.addResultsToIntent(
                    runner.remoteInputs, runner.localIntent,
                    runner.localBundle
                )
                // This try covers everything after the send. A cancelled intent therefore skips
                // the queue flush, the contact and history saves, the QR step and the
                // notification. Other exceptions are not caught here.
                try {
                    runner.pendingIntent.send(
                        runner.context, 0, runner.localIntent
                    )

                    OtherServiceIntegration().forwardAutoReplyMessage(
                        autoReplyRule,
                        "ЧатБот ответил"
                    )

                    OtherServiceIntegration().onAutoReplyNotificationPosted(
                        runner.msgReplyA,
                        runner.context,
                        runner.statusBarNotification,
                        false
                    )

                    // Queued messages go out only after the reply action has fired without an
                    // exception.
                    runner.utils.sendPendingMessages(autoReplyRule, runner.context)

                    //& Сохранить или проапдейтить контакт в базе of SaveContact
                    AutoReplyContactInfoUtils.getInstance().saveContact(autoReplyRule)
                        .subscribe(ContactEditActionLoggerTwo(autoReplyRule))

                    //## Сохранить в БД для fam отображени
                    AutoReplyHistoryMsgUtils.getInstance().saveHistory(msgReply)
                        .subscribe(SaveContactLogConsumer)

                    // In this branch the QR step runs before the notification is shown.
                    runner.utils.sendQrCode(autoReplyRule, runner.context)

                    //#Только текст
                    if (PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_STATE_NOTIFICATION)) {
                        //& Notification show
                        //##------------- AUTOREPLY SEND NOTIFICATION ----------------
                        val notyTitleOtvetil = runner.context.getString(
                            R.string.notify_autoreply_title
                        )
                        // The text notification shows nameNumber and textReply, advertisement
                        // included. In groups nameNumber is the cleaned group name.
                        val notyTextOtvetil = runner.context.getString(
                            R.string.notify_autoreply_text, nameNumber, autoReplyRule.name,
                            textReply
                        )
                        val notyAutoReplyId4 = DateTime.now().toString()
                        // A fresh id is derived the same way as in the file branch, from the
                        // prefix and the current time.
                        val replyNotifyId4 = ("fCreateSendAutoReply" + notyAutoReplyId4).hashCode()
                        AutoReplyNotifier(runner.context).showAutoReply(
                            replyNotifyId4,
                            false,
                            "",
                            notyTitleOtvetil,
                            notyTextOtvetil,
                            nameNumber,
                            autoReplyRule.idContact, autoReplyRule.lastPackName ?: "",
                            autoReplyRule.isFromGroup
                        )
                    }
                } catch (e: PendingIntent.CanceledException) {
                    ErrorReporter.reportError(AutoReplyMsgUtils.tag + "PendingCancelExp", e)
                    e.printStackTrace()
                    AppLog.logger.error(
                        "",
                        "replyToLastNotification error: " + e.localizedMessage
                    )
                }
            }
        }
        // This logs the group name as it stands at the end, which is the cleaned value for group
        // messages. The early return on the shutdown path never reaches it.
        AppLog.logger.info(AutoReplyMsgUtils.tag, " - TEST " + autoReplyRule.groupName + "- ")
    }
}
