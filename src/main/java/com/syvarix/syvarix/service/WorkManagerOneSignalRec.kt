/*
 * Runs as a WorkManager job that builds an SmsMessage2 from its input data and routes it to an
 * immediate SMS send, an SMS notification or a messenger notification. doWork fills the message
 * from the input keys and checks the recipient tag against the SMS and messenger integration
 * prefixes. If neither prefix matches, it reports status "3" and stops. Otherwise the routing is
 * posted to the main thread, where the priority, send-to-messenger, SMS send mode and fast-send
 * preferences choose the channels and their order. The local sendSmsMessage sends at once and
 * reports status "2", and PrefHelper counters track runs and sends.
 */
package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.JournalFilter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.OneSignalCheckDubleUtils
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.SmsSender
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import org.joda.time.DateTime
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

class WorkManagerOneSignalRec(context: Context,workerParams: WorkerParameters):Worker(context, workerParams){

    val tag: String = "WorkManagerForSms_OneS"    
    override fun doWork(): Result {
        AppLog.logger.info(tag," doWork start")
        val msgOneSignal = SmsMessage2()        
        val df: DateFormat = SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a", Locale.getDefault())
        val calendar: Calendar = Calendar.getInstance()
        val date: String = df.format(calendar.time)   

        // Missing string keys become empty strings. tag holds the number, title the name and
        // category the message text, and sequenceTag keeps the incoming id after later copies get
        // fresh UUIDs.
        msgOneSignal.tag = inputData.getString("KEY_NUMBER") ?: ""
        msgOneSignal.title = inputData.getString("KEY_NAME") ?: ""
        msgOneSignal.category = inputData.getString("KEY_TEXT") ?: ""
        msgOneSignal.uuid = inputData.getString("KEY_ID") ?: ""
        msgOneSignal.sequenceTag = msgOneSignal.uuid
        msgOneSignal.locale = inputData.getString("KEY_CALLID") ?: ""
        msgOneSignal.extra2 = inputData.getString("KEY_FROMSIM") ?: ""
        msgOneSignal.visible = inputData.getBoolean("KEY_FROM_PUSH", false)
        msgOneSignal.synced =inputData.getBoolean("KEY_FROM_PUSHNEW", false)
        // Missing numbers default to 0 for the creation time and to -5 for KEY_TYPE_INCPUSH.
        msgOneSignal.timestamp = inputData.getLong("KEY_CREATED",0)
        msgOneSignal.attempts = inputData.getInt("KEY_TYPE_INCPUSH",-5)
        msgOneSignal.simIndex = MessagesUtil.MessageType.accessor.pattern
        val araCallID = inputData.getStringArray("KEY_ARA_CALLID")
        // Counts every run of this worker, whether or not anything is sent afterwards.
        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_ONE_SIGNAL)
        // Sends one message at once; an empty category only shows the no-patterns toast. With a
        // non-null id, the copy's fresh UUID is replaced by id and the message is marked visible
        // and synced, so the sent message carries the incoming id. The push time is saved
        // asynchronously, and a failure there is only printed and reported.
        fun sendSmsMessage(message: SmsMessage2, id:String?){
            if (message.category =="" ) {
                applicationContext.longToast(applicationContext.resources.getString(R.string.no_patterns))
            } else {
                if (id != null) {
                    message.uuid = id
                    message.visible = true
                    message.synced = true
                    OneSignalCheckDubleUtils.DuplicateChecker.instance.saveAmoPush(id,DateTime.now().millis, "Отправка СМС моментом")
                        .subscribe(
                            {   AppLog.logger.info(tag," - пуш время отправки смс - ")
                                            },
                            { error ->
                                error.printStackTrace()
                                ErrorReporter.report(tag + "saveAmoPush", error)
                            })
                }
                // Counts send attempts, incremented before the send itself starts.
                PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_ONE_SIGNAL_SEND)
                // The send is subscribed on the main thread and SmsSentConsumer handles its
                // result. The success toast is shown right after subscribing, before that result
                // is known.
                applicationContext.runOnUiThread {
                    SmsSender(applicationContext).sendSms(message).subscribe(SmsSentConsumer(this),{ error ->
                        error?.printStackTrace()
                        ErrorReporter.report("$tag.sendSms", error)

                    })
                    applicationContext.toast(applicationContext.getString(R.string.fragment_messages_history_send_ok))

                }
                // Status "2" is reported for id once the send has been posted to the main thread,
                // without waiting for its result.
                if (id != null) {
                    ApiClient.instance.sendStatus(id, "2")
                }
                AppLog.logger.info(tag, "Смс отправлена моментом с интегры на - " + message.tag)
            }

        }
        // Both checks use the recipient number in tag, and the elvis only guards against a null
        // tag.
        val bPrefixMessenger = JournalFilter().isIntegrationMessengerAllowed(msgOneSignal.tag ?: "")
        val bPrefixSms = JournalFilter().isIntegrationSmsAllowed(msgOneSignal.tag ?: "")

         // Neither prefix matches, so status "3" with the prefix error text goes to the server and
         // no channel is used.
         if(!bPrefixMessenger and !bPrefixSms) {
             ApiClient.instance.sendStatus2(msgOneSignal.uuid,"3", applicationContext.getString(R.string.integration_send_error_prefix))
            applicationContext.runOnUiThread {
                toast ( getString(R.string.integration_send_error_prefix))
            }
        } else {

                // All routing below runs in a block posted to the main thread, so it may finish
                // after doWork has already returned.
                applicationContext.runOnUiThread {
                    if (msgOneSignal.category == null || msgOneSignal.category == "") {
                        toast( getString(R.string.one_signal_empty_message))
                        AppLog.logger.info(tag, " - subsc  - msgOneSignal.text == null || msgOneSignal.text == ")
                    } else {
                        AppLog.logger.info(tag," - subsc  - PREFHELPER SMS ")
                         val integraStatAllowed = SendLimitChecker.isIntegrationSendAllowed
                         AppLog.logger.info("CheckPrefix", " - Check Pref sms = $bPrefixSms - messngr = $bPrefixMessenger - ")

                        // When the messenger prefix matches and integration sending is allowed,
                        // only the messenger notification is shown and both SMS paths are skipped.
                        if (bPrefixMessenger and integraStatAllowed) {
                            msgOneSignal.delivered = true
                            msgOneSignal.archived = false

                            NotificationUtil(applicationContext).showMessengerNotification(
                                msgOneSignal,
                                1,
                                msgOneSignal.uuid
                            )
                        } else {



                            // Otherwise the priority-notification setting decides the order: on
                            // runs the messenger path before the SMS path, off runs SMS first. For
                            // example, suppose only the SMS prefix matches, priority is off, send
                            // mode is 1, and fast send and send-to-messenger are both on. The SMS
                            // is then sent at once, and afterwards the prefix error toast is shown
                            // for the messenger path.
                            val prefs = PrefHelper.instance
                            if (prefs.isPriorityNotification) {
                                if (prefs.isSendToMessengerEnabled) {
                                    if (!bPrefixMessenger) {
                                        toast ( getString(R.string.integration_send_error_prefix))
                                    } else {
                                        NotificationUtil(applicationContext).showMessengerNotification(
                                            msgOneSignal,
                                            1,
                                            msgOneSignal.uuid)
                                    }
                                }
                                // Send mode 5 skips the SMS path entirely; any other mode goes on
                                // to the SMS prefix check.
                                if (prefs.smsSendMode != 5) {
                                    if (!bPrefixSms) {
                                        toast( getString(R.string.integration_send_error_prefix))
                                    } else {
                                        // With fast send on the copy is sent straight away.
                                        // Otherwise only a message notification is shown for the
                                        // copy, passing the incoming id.
                                        if (prefs.getServiceFlag(PrefHelper.Key.KEY_INTEGRA_FAST_SEND)) {
                                            // The copy gets a new UUID, which sendSmsMessage then
                                            // overwrites with sequenceTag, the original id.
                                            val message = MessagesUtil.instanceLazy.copyMessage(msgOneSignal)
                                            message.uuid = UUID.randomUUID().toString()
                                            sendSmsMessage(message, msgOneSignal.sequenceTag)
                                        } else {
                                            val message = MessagesUtil.instanceLazy.copyMessage(msgOneSignal)
                                            message.uuid = UUID.randomUUID().toString()
                                            NotificationUtil(applicationContext).showMessageNotification(
                                                message, msgOneSignal.sequenceTag, null, true)
                                        }
                                    }
                                }
                            } else {
                                // Same SMS path as in the priority branch, here run before the
                                // messenger path.
                                if (prefs.smsSendMode != 5) {
                                    if (!bPrefixSms) {
                                        toast( getString(R.string.integration_send_error_prefix))
                                    } else {
                                        if (prefs.getServiceFlag(PrefHelper.Key.KEY_INTEGRA_FAST_SEND)) {
                                            val message =
                                                MessagesUtil.instanceLazy.copyMessage(msgOneSignal)
                                            message.uuid = UUID.randomUUID().toString()
                                            sendSmsMessage(message, msgOneSignal.sequenceTag)
                                        } else {
                                            val message =
                                                MessagesUtil.instanceLazy.copyMessage(msgOneSignal)
                                            message.uuid = UUID.randomUUID().toString()
                                            NotificationUtil(applicationContext).showMessageNotification(message, msgOneSignal.sequenceTag, null, true)
                                        }
                                    }
                                }
                                // The messenger path runs last here, so a missing messenger prefix
                                // still gives the error toast even after an SMS has been sent.
                                if (prefs.isSendToMessengerEnabled) {
                                    if (!bPrefixMessenger) {
                                        toast( getString(R.string.integration_send_error_prefix))
                                    } else {
                                        NotificationUtil(applicationContext).showMessengerNotification(
                                            msgOneSignal,
                                            1,
                                            msgOneSignal.uuid)
                                    }
                                }
                            }
                        }
                    }} }
        // Success is returned in every case, including the prefix rejection and while posted
        // main-thread work is still pending.
        return Result.success()
    }
}
