/*
 * Receives the app's own notification and alarm broadcasts and turns each action string into one
 * task: sending an SMS, handing a message to a messenger app, blacklisting a number, cancelling
 * alarms or WorkManager jobs, changing preferences, or opening a screen. onReceive reads the
 * bundle once, picks a branch with a single when on the action, and each branch reads only the
 * extras it needs. Sending goes either to SmsSender or SendMessengerUtils, and the message is
 * built from the bundle by MessageIntentFactory or assembled field by field. Deferred work is tied
 * together by WorkManager tags, so the cancel actions reach jobs that the confirm actions enqueue.
 * After the branch runs, the notification whose id came in the extraCode extra is cancelled.
 */
package com.syvarix.syvarix.model.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.PhoneRecord
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.ConfirmWorkerSend
import com.syvarix.syvarix.service.SendMessengerUtils
import com.syvarix.syvarix.service.WorkManagerConfirmSendMessenger
import com.syvarix.syvarix.service.WorkManagerKey
import com.syvarix.syvarix.ui.activity.start.StartActivity
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsProviderWriter
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.CrashReporter
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.MessageIntentFactory
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.SmsSender
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.ConfigUtil

import io.reactivex.Observable
import io.realm.Realm

import java.net.URLEncoder
import java.util.HashSet
import java.util.UUID

import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The receiver keeps no per-instance state. Every call works from the incoming intent plus shared
 * singletons such as PrefHelper, MessagesUtil, EventLogger and WorkManager.
 */
class AlarmReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Set to true by the constructor and again on every onReceive, and nothing here resets it,
         * so it only shows that a receiver has been created or has received a broadcast since the
         * process started.
         */
        var initialized = false
            private set
        private var initCount = 0
        val logTag = "AlarmReceiver"
        /**
         * Bundle keys that senders must use; onReceive reads extraCode as an Int, and a missing
         * key yields 0, which is then the notification id cancelled at the end.
         */
        val extraCode = "code"
        val extraCallId = "callId"
        val extraPush = "push"
        val extraPending = "pending"
        val extraTime = "time"
        val extraNumber = "number"
        val extraText = "text"
        val extraName = "name"
        val extraMessenger = "messenger"
        val extraFromSims = "from_sims"
        val extraAraCallId = "ara_callid"
        val extraPathFileWhatsapp = "path_file_whtp"
        val extraNameFileWhatsapp = "name_file_whtp"
        val extraAraIdMessage = "ara_id_message"
        val extraIntegration = "bfrmintegration"
        val extraEncodedText = "exrwEsdfaW"
        val extraSecondaryNumber = "fjtnzuej"
        /**
         * Action strings matched by onReceive; an action that matches none of its branches reaches
         * the empty else branch, and only the final notification cancel runs.
         */
        val actionCallPush = "com.syvarix.AlarmReceiver.CALL_PUSH"
        val actionSend = "com.syvarix.AlarmReceiver.SEND"
        val actionCancel = "com.syvarix.AlarmReceiver.CANCEL"
        val actionDelete = "com.syvarix.AlarmReceiver.DELETE"
        val actionSwipe = "com.syvarix.AlarmReceiver.SWIPE"
        val actionBlock = "com.syvarix.AlarmReceiver.BLOCK"
        val actionSendAccept = "com.syvarix.AlarmReceiver.SEND_ACCEPT"
        val actionSendMessenger = "com.syvarix.AlarmReceiver.SEND_MESSENGER"
        val actionSendMessengerContent = "com.syvarix.AlarmReceiver.SEND_MESSENGER_CONTENT"
        val actionSendMessengerWb = "com.syvarix.AlarmReceiver.SEND_MESSENGER_WB"
        val actionUpdateApplication = "com.syvarix.AlarmReceiver.INTENT_ACT_UPDATE_APPLICATIOIN"
        val actionTestBroadcast = "com.syvarix.AlarmReceiver.TEST_BROADCAST"
        val actionStopPrompts = "com.syvarix.AlarmReceiver.STOP_PROMPTS"
        val actionStopMessenger = "com.syvarix.AlarmReceiver.STOP_MESSENGER"
        val actionStopWebsearch = "com.syvarix.AlarmReceiver.STOP_WEBSEARCH"
        val actionStopDaystats = "com.syvarix.AlarmReceiver.STOP_DAYSTATS"
        val actionNeedAddWhitelist = "com.syvarix.AlarmReceiver.ACT_NEED_ADD_WHITELIST"
        val actionOpenNotifyListenerSettings = "com.syvarix.AlarmReceiver.ACT_OPEN_NOTIFYLISTENER_SETTINGS"
        val actionCancelNotify = "com.syvarix.AlarmReceiver.ACT_CANCELL_NOTIFY"
        val actionOpenLinkUnblockDisplay = "com.syvarix.AlarmReceiver.ACT_OPEN_LINK_UNBLOCK_DISPLAY"
        /**
         * Read only by the notify-listener branch, where its value is the action of the settings
         * screen to open.
         */
        private val extraActionString = "key_action_string"
        val actionRestartApp = "com.syvarix.AlarmReceiver.ACT_RESTART_APP"
        val extraTypeCall = "type_call"
        val actionCancelWorkmanPlannedSend = "com.syvarix.AlarmReceiver.CNCL_WRKM_PLANNED_SEND"
        val actionConfirmWorkmanPlannedSend = "com.syvarix.AlarmReceiver.CONFIRM_WRKM_PLANNED_SEND"
        val actionConfirmSelectorWorkmanPlannedSend = "com.syvarix.AlarmReceiver.CONFIRM_SELECTOR_WRKM_PLANNED_SEND"
        val actionConfirmSelectPatternWorkman = "com.syvarix.AlarmReceiver.CNFRM_SELECT_PATTERN_WRKM"
        val actionConfirmSelectPatternWorkmanForAll = "com.syvarix.AlarmReceiver.CNFRM_SELECT_PATTERN_WRKM_FOR_ALL"
        val actionCancelWorkmanSendErrorSms = "com.syvarix.AlarmReceiver.CNCL_WRKM_SEND_ERROR_SMS"
        val actionSetRead = "com.syvarix.AlarmReceiver.ACT_SET_READ"
        val actionOpenFq = "com.syvarix.AlarmReceiver.ACT_OPEN_FQ"
        val actionNeedSmsPermission = "com.syvarix.AlarmReceiver.ACT_NEED_SMS_PERMISSION"

        private val logTagSms = "AlarmReceiver_SMS"
        val actionAddNumberBlackListAutoreply = "com.syvarix.AlarmReceiver.ACT_ADD_NUMBER_BLACK_LIST_AUTOREPLY"
        val extraAddNumberBlackListId = "ADD_NUMBER_BLACK_LIST_AUTOREPLY_ID"
        val actionOpenChatAutoreply = "com.syvarix.AlarmReceiver.INTENT_ACT_OPEN_CHAT_AUTOREPLY"
        val actionCancelSendFileAutoreply = "com.syvarix.AlarmReceiver.ACT_CANCEL_SEND_FILE_AUTOREPLY"
        val extraWorkmanCancelSfId = "ID_WORKMAN_CANCELSF"

        // Older names some senders use; the extras carry the keys onReceive reads.
        val isInitialized: Boolean
            get() = initialized
        val INTENT_CODE = "code"
        val INTENT_ARA_CALLID = "ara_callid"
        val INTENT_ARA_ID_MESSAGE = "ara_id_message"
        val extraPhone = "number"
        val Number = "fjtnzuej"
        val ENCODED_TEXT = "exrwEsdfaW"
        /**
         * These carry the same strings as actionSend and actionStopWebsearch, so broadcasts using
         * them are handled by those branches.
         */
        val actionSendNow = "com.syvarix.AlarmReceiver.SEND"
        val actionStopWebsite = "com.syvarix.AlarmReceiver.STOP_WEBSEARCH"
        /**
         * No branch in onReceive matches these three actions, so such a broadcast only cancels the
         * notification named by its extraCode.
         */
        val actionCheckCall = "com.syvarix.AlarmReceiver.CHECK_CALL"
        val actionScreenOn = "com.syvarix.AlarmReceiver.SCREEN_ON"
        val actionSmsReceived = "com.syvarix.AlarmReceiver.SMS_RECEIVED"
    }


    /**
     * Runs on every construction; initCount appears only in the log text.
     */
    init {
        initialized = true
        AppLog.logger.info("--- BROADCAST ---", " ---  INITIALIZE ---  INIT_COUNT = $initCount")
    }

    /**
     * Adds a log line and returns whatever BroadcastReceiver.peekService returns, without changing
     * it.
     */
    override fun peekService(myContext: Context?, service: Intent?): IBinder {
        AppLog.logger.info("--- BROADCAST ---", " ---  peekSevice ---  INIT_COUNT = $initCount")
        return super.peekService(myContext, service)
    }


    /**
     * Opens an update link in a browser or viewer: the configured fullUrl when one is set,
     * otherwise the built-in folder link; any exception is reported to CrashReporter instead of
     * reaching onReceive.
     */
    private fun openDriveFolder(context: Context?) {
        try {
            var driveFolder = "https://drive.google.com/drive/folders/EXAMPLE_FOLDER_ID"
            // A null baseConfig or a null fullUrl both collapse to "", so the default link is used
            // in those cases as well.
            val config = PrefHelper.instance .baseConfig
            val fullUrl = config?.fullUrl ?: ""
            driveFolder = if (fullUrl.isNotEmpty()) {
                fullUrl
            } else {
                driveFolder
            }
            val urlGoToUpdate = Intent(Intent.ACTION_VIEW, Uri.parse(driveFolder))

            // Every activity start in this class uses this pattern: on API 24 and 25 no
            // FLAG_ACTIVITY_NEW_TASK is added, and on all other levels it is added because the
            // start comes from a non-activity context.
            if (Build.VERSION.SDK_INT in 24..25) {

            } else {
                urlGoToUpdate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Nothing is started when context is null, because the safe calls skip startActivity.
            context?.applicationContext?.startActivity(urlGoToUpdate)
        } catch (e: Exception) {
            CrashReporter.log("${logTag}update error", e)
        }
    }


    /**
     * Dispatches one broadcast. Extras must be present; apart from that, each branch has its own
     * preconditions. An exception thrown inside a branch leaves onReceive before the final
     * notification cancel.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val sdk = Build.VERSION.SDK_INT
        initialized = true
        AppLog.logger.info(logTag, " -- onReceive --  bundle NULL")
        // An intent with no extras ends the call here, so not even the final notification cancel
        // runs.
        val bundle = intent?.extras ?: return

        // getInt returns 0 when extraCode is absent; the value is used as the notification id to
        // cancel and, in the selector branch, passed on to StartActivity.
        val id = bundle.getInt(extraCode)
        // Null when absent; branches that log events skip logging or fall back to "" in that case.
        val callId = bundle.getString(extraCallId)

        initialized = true
        AppLog.logger.info(logTag, "onReceive action = " + intent.action)
        when (intent.action) {
            actionTestBroadcast -> {
                initialized = true
                AppLog.logger.info(logTag, "--- BROAD TEST COMLETED ---")
            }

            actionOpenLinkUnblockDisplay -> {
                try {
                    // Opens a fixed help document; a failure to start it is logged rather than
                    // rethrown.
                    val urlGoToUpdate = Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit"))

                    if (sdk in 24..25) {

                    } else {
                        urlGoToUpdate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    context?.applicationContext?.startActivity(urlGoToUpdate)
                } catch (e: Exception) {
                    CrashReporter.log("${logTag}open_unblock_disp_link", e)
                }
            }
            // Marks the matching call record as read, opens the dialer on its number and, if the
            // record has a note, may switch off the auto-reply rule that note points to.
            actionCallPush -> {
                AppLog.logger.info(logTag, "call_push to call")
                val number = bundle.getString(extraNumber)
                val time = bundle.getLong(extraTime)

                var noteValue: String? = null

                // Realm.getDefaultInstance() runs immediately on the calling thread. Only the
                // subscriber body is moved to the main thread, so the instance is opened and used
                // on that thread, and realm.use closes it afterwards.
                Observable
                        .just(Realm.getDefaultInstance())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ realm ->
                            realm.use { rlm ->
                                val rmq = rlm.where(PhoneRecord::class.java)
                                // A record must match both the phone number and the exact
                                // timestamp from the extras; if none matches, nothing is written
                                // and noteValue stays null.
                                rmq.equalTo("phone", number)
                                rmq.equalTo("date", time)
                                // copyFromRealm returns unmanaged objects, so the changes below
                                // only reach the database through copyToRealmOrUpdate inside the
                                // transaction.
                                val phoneRecords = rlm.copyFromRealm(rmq.findAll())

                                // Only the first match is changed, even when several records share
                                // this phone and date.
                                rlm.executeTransaction { _ ->
                                    if (phoneRecords.isNotEmpty()) {
                                        val phoneRecord = phoneRecords.first()
                                        phoneRecord.read = true
                                        noteValue = phoneRecord.note
                                        rlm.copyToRealmOrUpdate(phoneRecord)
                                    }
                                }
                            }

                            // The dialer opens whether or not a record was found; context must be
                            // non-null here or the !! throws inside the subscriber.
                            ContextCompat.startActivity(context!!, Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null)

                            // noteValue is set inside the Realm block above, and that block
                            // finishes before this line runs, so the rule lookup sees the note of
                            // the record just marked read.
                            if (noteValue.isNullOrEmpty().not()) {
                                AutoReplyContactInfoUtils.instance
                                        .loadRuleByNumber(noteValue!!)
                                        .flatMap { pair ->
                                            when {
                                                // A rule is deactivated and saved only when
                                                // loadRuleByNumber reports 1 as the pair's first
                                                // value; any other value emits false and changes
                                                // nothing.
                                                pair.first == 1 -> {
                                                    pair.second?.active = false
                                                    AutoReplyContactInfoUtils.instance.save(pair.second!!)
                                                }
                                                else -> Observable.just(false)
                                            }
                                        }
                                        .subscribe({
                                        }, { e ->
                                            e.printStackTrace()
                                            CrashReporter.log("${logTag}_update_callback", e)
                                        })
                            }

                        }, { e -> e.printStackTrace() })
            }
            // Sends an SMS described by the bundle. With the integration flag set it sends
            // unconditionally; otherwise MessagesUtil decides from the CallLogItem whether this
            // recipient should get a message.
            actionSend -> {
                AppLog.logger.info(logTag, "send")
                val message = MessageIntentFactory().fromBundle(context!!, bundle)
                val integration = bundle.getBoolean(extraIntegration)
                val channel = CallLogItem()
                // Example: tag null and group "555" gives number "555"; contactName then falls
                // back from title to tag to group, so with a null title it is also "555", and only
                // all three null gives "Error404".
                channel.number = message.tag ?: message.group ?: ""
                channel.callId = callId ?: ""
                channel.contactName = message.title ?: message.tag ?: message.group ?: "Error404"
                channel.type = message.subId

                // Success and failure are handled only in the subscribe callbacks; failures go to
                // CrashReporter and are not retried here.
                if (integration) {
                    SmsSender(context).sendSms(message).subscribe({ result ->
                        AppLog.logger.info(logTag, "Sms for ${result.recipient} sent")
                        val analytics = AnalyticsTracker(context)
                        analytics.trackLicenseEvent(ConfigUtil.instance.config)
                    }, { e ->
                        e.printStackTrace()
                        CrashReporter.log("$logTag.sendSms", e)
                    })
                } else {
                    // When isNewClientForSending returns false, nothing is sent and only the
                    // decision is logged.
                    val newClient = MessagesUtil.instance.isNewClientForSending(channel, context)
                    if (newClient) {
                        SmsSender(context).sendSms(message).subscribe({ result ->
                            AppLog.logger.info(logTag, "Sms for ${result.recipient} sent")
                            val analytics = AnalyticsTracker(context)
                            analytics.trackLicenseEvent(ConfigUtil.instance.config)
                        }, { e ->
                            e.printStackTrace()
                            CrashReporter.log("$logTag.sendSms", e)
                        })
                        AppLog.logger.info(logTag, "cancel from send_accept and send")
                    }
                    AppLog.logger.info(logTag, "ALARM SEND_ACCEPT isNewClient =  $newClient")
                }
            }
            // Hands a message to the WhatsApp Business target. An empty push extra means a plain
            // send by message type; otherwise the push text is placed on the clipboard for the
            // messenger flow.
            actionSendMessengerWb -> {
                val message = MessageIntentFactory().fromBundle(context!!, bundle)
                val content = bundle.getString(extraPush)
                // remoteId and lastError are overwritten with the WhatsApp Business name and
                // package, so SendMessengerUtils receives those as the target instead of the
                // values from the bundle.
                message.remoteId = SendMessengerUtils.whatsAppBusinessName
                message.lastError = SendMessengerUtils.whatsAppBusinessPackage
                when {
                    // Covers both a missing and an empty push extra; the call counter is increased
                    // before sending.
                    content.isNullOrEmpty() -> {
                        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_CALL)
                        SendMessengerUtils(context).sendByMessageType(message, SendMessengerUtils.typeMax, true)
                    }
                    else -> {
                        // The clip holds the push text with a fixed suffix appended; the previous
                        // clipboard content is replaced.
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("text", content + "amosms")
                        clipboard.setPrimaryClip(clip)
                        var category = message.category ?: ""
                        category = if (SendLimitChecker.hasActiveSubscription()) {
                            SendLimitChecker.appendZeroWidthSpace(category)
                        } else {
                            category.replace("\u200B", "")
                        }
                        message.category = category
                        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_AMO)
                        SendMessengerUtils(context).sendMessengerMain(message)
                    }
                }
            }
            // Same split on the push extra as the other messenger branches, but both paths go
            // through sendByMessageType, and the category is left unchanged.
            actionSendMessengerContent -> {
                AppLog.logger.info(logTag, "onReceive SEND MESSENGER CONTENT")
                val message = MessageIntentFactory().fromBundle(context!!, bundle)
                val isFirstVisit = message.lastError == SendMessengerUtils.viberPackage

                val content = bundle.getString(extraPush)
                when {
                    content.isNullOrEmpty() -> {
                        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_CALL)
                        SendMessengerUtils(context).sendByMessageType(message, SendMessengerUtils.typeMax)
                    }

                    else -> {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("text", content + "amosms")
                        clipboard.setPrimaryClip(clip)
                        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_AMO)
                        // The clipboard is filled before sendByMessageType runs, so the
                        // integration send sees the new clip.
                        SendMessengerUtils(context).sendByMessageType(message, SendMessengerUtils.typeIntegra)
                    }
                }
            }
            // Like the WhatsApp Business branch but keeps remoteId and lastError as decoded from
            // the bundle, and calls sendByMessageType without the extra flag on the empty-content
            // path.
            actionSendMessenger -> {
                AppLog.logger.info(logTag, "onReceive SEND MESSENGER")
                val message = MessageIntentFactory().fromBundle(context!!, bundle)
                val image = bundle.getString(extraPathFileWhatsapp, "")
                val mess = bundle.getString(extraMessenger)
                val content = bundle.getString(extraPush)
                when {
                    content.isNullOrEmpty() -> {
                        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_CALL)
                        SendMessengerUtils(context).sendByMessageType(message, SendMessengerUtils.typeMax)
                    }

                    else -> {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("text", content + "amosms")
                        clipboard.setPrimaryClip(clip)
                        var category = message.category ?: ""
                        // Same zero-width-space rule as in the WhatsApp Business branch, applied
                        // to the text handed to sendMessengerMain.
                        category = if (SendLimitChecker.hasActiveSubscription()) {
                            SendLimitChecker.appendZeroWidthSpace(category)
                        } else {
                            category.replace("\u200B", "")
                        }
                        message.category = category
                        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_AMO)
                        SendMessengerUtils(context).sendMessengerMain(message)
                    }
                }
            }
            // The hard cast requires extraPending to hold a PendingIntent; a missing extra throws
            // before the alarm is cancelled.
            actionDelete -> {
                val extra = bundle.get(extraPending) as PendingIntent
                val mgr = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                mgr.cancel(extra)
            }

            // Same hard-cast precondition as delete; in addition, a cancel event is logged for the
            // call when callId is present.
            actionCancel -> {
                AppLog.logger.info(logTag, "cancel")
                val extra = bundle.get(extraPending) as PendingIntent
                val mgr = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                mgr.cancel(extra)
                if (callId != null) {
                    EventLogger.instance.logEvent(callId, EventLogger.statusNone, context.getString(R.string.event_error_cancel))
                }
            }

            // Only cancels the alarm; same hard-cast precondition as delete.
            actionSwipe -> {
                AppLog.logger.info(logTag, "swipe")
                val extra = bundle.get(extraPending) as PendingIntent
                val mgr = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                mgr.cancel(extra)
            }

            // Adds the number to the blacklist, stops any pending alarm for it and logs a blocking
            // event for the call.
            actionBlock -> {
                AppLog.logger.info(logTag, "block")
                context?.longToast(R.string.toast_black_list)
                val number = bundle.getString(extraNumber)
                val name = bundle.getString(extraName)

                // A missing name or number is stored as "Not_found" instead of null; the save runs
                // asynchronously and errors are only reported.
                BlackListUtil.instance.addBlackNumber(name ?: "Not_found", number ?: "Not_found")
                        .subscribe({}, { e ->
                            e.printStackTrace()
                            CrashReporter.log("$logTag.BlackList.save", e)
                        })

                // Unlike cancel, delete and swipe, the pending alarm is optional here
                // because of the safe cast.
                val pending = bundle.get(extraPending) as? PendingIntent
                val mgr = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager

                if (pending != null) {
                    mgr.cancel(pending)
                }
                if (callId != null) {
                    EventLogger.instance.logEvent(callId, EventLogger.statusNone, context.getString(R.string.event_error_blocking))
                }
            }

            // Each of the four stop actions only resets one PrefHelper setting and then falls
            // through to the final notification cancel.
            actionStopPrompts -> {
                PrefHelper.instance.resetHelpToast()
            }

            actionStopMessenger -> {
                PrefHelper.instance.resetSendToMessenger()
            }

            actionStopWebsearch -> {
                PrefHelper.instance.resetWebSearch()
            }

            actionStopDaystats -> {
                PrefHelper.instance.resetDisplayDaystat()
            }
            actionSendAccept -> {
                // A pending alarm, when the intent carries one, is cancelled before sending, so a
                // send here replaces the scheduled one. The notification's own accept intent
                // carries none.
                val extra = bundle.get(extraPending) as? PendingIntent
                val mgr = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (extra != null) mgr.cancel(extra)
                // Absent extras give null strings, false for integration, -5 for the push and slot
                // ints, "" for the card and 0 for the message type.
                val number = bundle.getString(extraNumber)
                val text = bundle.getString(extraText)
                val name = bundle.getString(extraName)
                val push = bundle.getString(extraPush)
                val integration = bundle.getBoolean(extraIntegration)
                val extrasFromSims = bundle.getString(extraFromSims)
                val frompush = bundle.getInt(WorkManagerKey.KEY_MSG_ITYPE_FROM_PUSH.name, -5)
                val slot = bundle.getInt(extraTypeCall, -5)
                val card = bundle.getString(WorkManagerKey.KEY_MSG_SID_CONTACT_CARD.name, "")
                val messageType = bundle.getInt(WorkManagerKey.KEY_MSG_ITYPE_MESSAGE.name, 0)

                // The message is filled from separate extras rather than by MessageIntentFactory:
                // locale holds the call id, tag the number, category the text, title the name and
                // subId the SIM slot.
                val message = SmsMessage2()
                message.locale = callId ?: ""
                message.tag = number
                message.category = text
                message.title = name
                message.subId = slot
                message.extra = card
                message.simIndex = messageType
                // Push-related fields are set only when a push extra exists; without one, uuid,
                // visible, synced and attempts keep SmsMessage2's own defaults.
                push?.let {
                    message.uuid = it
                    message.visible = true
                    message.synced = true
                    message.attempts = frompush
                }
                message.extra2 = extrasFromSims
                val channel = CallLogItem()
                // Unlike actionSend, a missing number or name becomes "Not_found" here, and that
                // is what isNewClientForSending sees.
                channel.number = number ?: "Not_found"
                channel.callId = callId ?: ""
                channel.contactName = name ?: "Not_found"
                channel.type = message.subId

                // Same send decision as actionSend: integration sends directly, otherwise only a
                // new client is sent to.
                if (integration) {
                    SmsSender(context).sendSms(message).subscribe({ result ->
                        AppLog.logger.info(logTag, "Sms for ${result.recipient} sent")
                        val analytics = AnalyticsTracker(context)
                        analytics.trackLicenseEvent(ConfigUtil.instance.config)
                    }, { e ->
                        e.printStackTrace()
                        CrashReporter.log("$logTag.sendSms", e)
                    })
                } else {
                    val newClient = MessagesUtil.instance.isNewClientForSending(channel, context)
                    if (newClient) {
                        SmsSender(context).sendSms(message).subscribe({ result ->
                            AppLog.logger.info(logTag, "Sms for ${result.recipient} sent")
                            val analytics = AnalyticsTracker(context)
                            analytics.trackLicenseEvent(ConfigUtil.instance.config)
                        }, { e ->
                            e.printStackTrace()
                            CrashReporter.log("$logTag.sendSms", e)
                        })
                        AppLog.logger.info(logTag, "cancel from send_accept and send")
                    }
                    AppLog.logger.info(logTag, "ALARM SEND_ACCEPT isNewClient =  $newClient")
                }
            }

            // Asks the system to exempt this package from battery optimization. If that screen is
            // missing it falls back to the optimization list, and then to the general settings,
            // showing a toast on each fallback.
            actionNeedAddWhitelist -> {
                try {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context!!.packageName}"))

                    if (sdk in 24..25) {

                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    context.applicationContext?.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // Reached only on ActivityNotFoundException; other exceptions from the first
                    // start are not caught here.
                    try {
                        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

                        if (sdk in 24..25) {

                        } else {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }

                        context?.applicationContext?.startActivity(intent)
                        Toast.makeText(context, context?.getString(R.string.activity_not_found_battery_ignore_alert), Toast.LENGTH_LONG).show()
                    } catch (e: ActivityNotFoundException) {
                        // The last fallback is not guarded, so a missing settings screen here
                        // propagates out of onReceive.
                        val intent = Intent(Settings.ACTION_SETTINGS)
                        if (sdk in 24..25) {

                        } else {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }

                        context?.applicationContext?.startActivity(intent)
                        Toast.makeText(context, context?.getString(R.string.activity_not_found_battery_ignore), Toast.LENGTH_LONG).show()
                    }
                }
                // Cancels a fixed notification in addition to the id cancelled at the end of
                // onReceive; context must be non-null here.
                NotificationUtil(context!!).cancelNotification(505602)

            }
            // Opens the settings screen whose action string comes in the private key extra and
            // shows a toast explaining the permission.
            actionOpenNotifyListenerSettings -> {
                AppLog.logger.info(logTag, "ACTION RECEIVE OPEN NOTIFY SETTINGS")
                val intentAction = intent.extras!!.getString(extraActionString)
                val intentt = Intent(intentAction)

                if (sdk in 24..25) {

                } else {
                    intentt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                context?.applicationContext?.startActivity(intentt)
                Toast.makeText(context, context?.getString(R.string.service_notify_listener_need_perm_description), Toast.LENGTH_LONG).show()
            }
            // Relaunches the app's launcher activity and then ends the process. The sim-id
            // preference read first only affects log output, since bool is always false.
            actionRestartApp -> {
                try {
                    val ref = PrefHelper.instance.newMethodSetSimId
                    val bool = false
                    if (ref == 1) {
                        if (sdk < Build.VERSION_CODES.LOLLIPOP_MR1) {
                            AppLog.logger.info("ZVONOK", "Alarm update sim id bool New Method - FALSE VERSION LOW = $bool")
                        }
                        AppLog.logger.info("ZVONOK", "Alarm update sim id bool New Method - true = $bool")
                    } else {
                        AppLog.logger.info("ZVONOK", "Alarm update sim id bool New Method - false")
                    }

                    // CLEAR_TOP together with NEW_TASK starts the launcher activity from this
                    // receiver's context and clears activities above it in its task.
                    val mStartActivity = context!!.packageManager.getLaunchIntentForPackage(context.packageName)
                    mStartActivity?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    mStartActivity?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(mStartActivity)
                    NotificationUtil(context).cancelNotification(id)
                    // The process ends here, so the final cancel in onReceive never runs for this
                    // action; that is why the notification is cancelled just before the exit.
                    System.exit(0)
                } catch (e: Exception) {
                    context!!.toast(R.string.restart_app_error)
                    CrashReporter.log("AlarmReceiver", e)
                }
            }
            // Cancels every job tagged "WorkManager_SendSMS", which also covers the confirm
            // workers enqueued below, increases the cancel counter and logs a cancel event for
            // each call id given.
            actionCancelWorkmanPlannedSend -> {
                AppLog.logger.info("WorkManagerForSms", "cancel work planned")

                WorkManager.getInstance(context!!).cancelAllWorkByTag("WorkManager_SendSMS")
                PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_CANCEL)
                val araCallId = bundle.getStringArray(extraAraCallId)
                if (!araCallId.isNullOrEmpty()) {
                    AppLog.logger.info("WorkManagerForSms", "cancel work planned size = ${araCallId.size}")
                    araCallId.forEach {
                        EventLogger.instance.logEvent(it, EventLogger.statusNone, context?.getString(R.string.event_error_cancel))
                    }
                }
            }

            // Enqueues one confirm worker under the same "WorkManager_SendSMS" tag; the
            // messenger-fallback setting picks which worker class runs.
            actionConfirmWorkmanPlannedSend -> {
                if (SendLimitChecker.isMessengerFallbackEnabled()) {
                    AppLog.logger.info("WorkManagerForSms", "cancel work planned")
                    val work = OneTimeWorkRequest.Builder(WorkManagerConfirmSendMessenger::class.java).addTag("WorkManager_SendSMS").build()
                    WorkManager.getInstance(context!!).enqueue(work)
                } else {
                    AppLog.logger.info("WorkManagerForSms", "cancel work planned")
                    val work = OneTimeWorkRequest.Builder(ConfirmWorkerSend::class.java).addTag("WorkManager_SendSMS").build()
                    WorkManager.getInstance(context!!).enqueue(work)
                }
            }
            // Marks each listed call as timed out, then opens StartActivity on the journal and
            // passes this notification id so that screen can clear it.
            actionConfirmSelectorWorkmanPlannedSend -> {
                val araCallId = bundle.getStringArray(extraAraCallId)
                if (!araCallId.isNullOrEmpty()) {
                    AppLog.logger.info("WorkManagerForSms", "cancel work planned size = ${araCallId.size}")
                    araCallId.forEach {
                        EventLogger.instance.logEvent(it, EventLogger.statusTimeout)
                    }
                }
                val intentJournal = Intent(context?.applicationContext, StartActivity::class.java)
                        .putExtra(NotificationUtil.targetExtraKey, NotificationUtil.targetJournal).putExtra(NotificationUtil.clearNotyExtra, id)
                intentJournal.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context?.applicationContext?.startActivity(intentJournal)
            }
            actionConfirmSelectPatternWorkman, actionConfirmSelectPatternWorkmanForAll -> {
                // Nothing to handle here besides cancelling the notification below.
            }
            // Cancels the retry jobs tagged "WorkManager_SendSMS_tryErrSms" and marks each listed
            // message as cancelled in storage.
            actionCancelWorkmanSendErrorSms -> {
                WorkManager.getInstance(context!!).cancelAllWorkByTag("WorkManager_SendSMS_tryErrSms")
                AppLog.logger.info("WorkManagerForSmsTrySms", " \u041e\u0422\u043c\u0435\u043d\u0430 \u0421\u041c\u0421 = " + bundle.getStringArray(extraAraIdMessage)?.size)
                val araIdMessage = bundle.getStringArray(extraAraIdMessage)
                if (!araIdMessage.isNullOrEmpty()) {
                    araIdMessage.forEach {
                        // Each message id is loaded and updated in its own asynchronous chain, so
                        // the updates may finish in any order and after onReceive returns.
                        MessagesUtil.instance.getMessageById(it)
                                .subscribe({ message ->
                                    message?.sendStatus = SmsSender.statusCancelled
                                    message?.statusCode = 4
                                    MessagesUtil.instance.updateMessage(message).subscribe()
                                }, { e ->
                                    CrashReporter.log("RepeatSendSMSError", e)
                                })
                    }
                }
            }
            // Marks the SMS with the given number and text as read in the SMS provider; the
            // resolved thread id appears only in the log.
            actionSetRead -> {
                var sText: String = " - Null text -"
                var sNumber: String = " - Null number -"
                var arrThread: MutableSet<String>

                intent.extras?.getString(extraEncodedText)?.let {
                    sText = it
                }

                // getString with a "" default returns "" for a missing key, so sNumber becomes ""
                // rather than keeping its placeholder; sText keeps its placeholder when its key is
                // missing.
                intent.extras?.getString(extraSecondaryNumber, "")?.let {
                    sNumber = it
                }

                arrThread = HashSet()
                arrThread.add(sNumber)
                // The set holds exactly one number, so the resolver works on a single-recipient
                // thread.
                val thread_id = ThreadIdResolver().resolve(context!!, arrThread)
                SmsProviderWriter(context).markMessageRead(context, sNumber, sText)

                AppLog.logger.info(logTagSms, " - INTENT_ACT_SET_RD - text = $sText - sNumber = $sNumber - thread_id = $thread_id -")

            }
            // Opens the chat screen for the given number and text through StartActivity, using the
            // same extra parsing as actionSetRead.
            actionOpenFq -> {
                var sText: String = " - Null text -"
                var sNumber: String = " - Null number -"
                var arrThread: MutableSet<String>
                intent.extras?.getString(extraEncodedText)?.let {
                    sText = it
                }
                intent.extras?.getString(extraSecondaryNumber, "")?.let {
                    sNumber = it
                }

                arrThread = HashSet()
                arrThread.add(sNumber)
                val thread_id = ThreadIdResolver().resolve(context!!, arrThread)

                val intentFQ: Intent = Intent(context, StartActivity::class.java)
                intentFQ.putExtra(NotificationUtil.targetExtraKey, NotificationUtil.targetOpenChatMsgs)
                intentFQ.putExtra(extraEncodedText, sText)
                intentFQ.putExtra(extraSecondaryNumber, sNumber)
                intentFQ.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Request code 2324 with FLAG_UPDATE_CURRENT means repeated calls reuse one
                // PendingIntent and replace its extras, and send() starts the activity right away.
                val pendIntent = PendingIntent.getActivity(context, 2324, intentFQ, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                pendIntent.send()

                AppLog.logger.info(logTagSms, " - INTENT_ACT_OPEN_FQ - text = $sText - sNumber = $sNumber - thread_id = $thread_id -")
            }
            // Opens this app's system details page, from which the user can grant permissions.
            actionNeedSmsPermission -> {
                val uri = Uri.parse("package:" + context!!.packageName)
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)

                if (sdk in 24..25) {

                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                ContextCompat.startActivity(context, intent, null)
            }
            // getString with a "" default makes idRule non-null here, so the !! cannot fail on a
            // missing extra; an empty id is passed on as is.
            actionAddNumberBlackListAutoreply -> {
                val idRule = intent.extras?.getString(extraAddNumberBlackListId, "")
                AutoReplyContactInfoUtils.instance.addBlackList(idRule!!)
                        .subscribe({ result ->
                            AppLog.logger.info("AutoReplyMsgUtils", " - Add Black List id = $idRule - bool = $result - ")
                        }, { e -> e.printStackTrace() })
            }
            // Builds the chat link from the number with every "+" removed and an empty text
            // parameter; for example "+15550100" gives phone=15550100&text=.
            actionOpenChatAutoreply -> {
                val intLink: String = "https://api.whatsapp.com/send?phone=" + intent.extras?.getString(extraNumber, "")?.replace("+", "") + "&text=" + URLEncoder.encode("", "UTF-8")
                val messengerPackage = intent.extras?.getString(extraMessenger, "")
                val uri = Uri.parse(intLink)
                // This local intent shadows the parameter, so all extras from the received intent
                // must be read before this line, as they are above.
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // Restricts the view intent to the messenger package taken from the extras.
                intent.setPackage(messengerPackage)

                if (sdk in 24..25) {

                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                context?.applicationContext?.startActivity(intent)
            }
            // Cancels one file-sending job by the id stored in the extra; a missing or empty id
            // does nothing.
            actionCancelSendFileAutoreply -> {
                val idWorkmanSF = intent.extras?.getString(extraWorkmanCancelSfId, "")
                if (idWorkmanSF.isNullOrEmpty().not()) {
                    // UUID.fromString throws IllegalArgumentException for a string that is not a
                    // valid UUID, and that exception leaves onReceive uncaught.
                    WorkManager.getInstance(context!!).cancelWorkById(UUID.fromString(idWorkmanSF))
                }
            }
            // Delegates to openDriveFolder, which handles its own errors.
            actionUpdateApplication -> {
                openDriveFolder(context)
            }
            else -> {
            }
        }
        // Runs after every branch that completes without throwing and cancels the notification
        // named by extraCode, or id 0 when that extra was absent; a null context throws here.
        NotificationUtil(context!!).cancelNotification(id)
    }
}
