/*
 * Runs as a WorkManager job that rebuilds one outgoing message from its input data, decides
 * whether it may still be sent, and hands it to SendMessengerUtils or NotificationUtil on the main
 * thread. doWork fills an SmsMessage2 field by field. It then asks checkWhatsApp and checkViber
 * about the message held by the TestSendMessageMessenger singleton, and skips sending when that
 * same message has its flag cleared for the target package. Sending depends on screen state: with
 * the screen on it happens at once. Otherwise the worker either tries to wake the screen or posts
 * a notification, and then sends after five seconds. doWork reports success without waiting for
 * any of the posted work.
 */
package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.syvarix.syvarix.model.AttachedFile
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.local.TestSendMessageMessenger
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.ScreenStateChecker
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.runOnUiThread
import java.util.concurrent.TimeUnit

/**
 * Worker whose input keys come from WorkManagerKey; each run builds and handles a single message.
 */
class WorkManagerMessengerSendFileAutoReply(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {
    /**
     * Tag for this worker's log lines in the two checks and for exceptions reported from the
     * delayed send.
     */
    val logTag = "WorkManagerForSms"

    override fun doWork(): Result {
        val msg = SmsMessage2()
        // The counter goes up on every run, before the input is read, so runs that end up sending
        // nothing are counted too.
        PrefHelper.getInstance().incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_SEND_MSNGR)
        // Each key lands in the field shown here regardless of the field's name; later steps read
        // lastError, enabled, sent and category from these fields, so a pairing cannot be changed
        // on one side only. Missing string keys become empty strings; deliveryInfo and jsonMdFile
        // are the only strings left nullable.
        msg.uuid = inputData.getString(WorkManagerKey.KEY_MSG_ID.name)?:""
        msg.tag = inputData.getString(WorkManagerKey.KEY_MSG_NUMBER.name)?:""
        msg.group = inputData.getString(WorkManagerKey.KEY_MSG_NUMBER_EDIT.name)?:""
        msg.title = inputData.getString(WorkManagerKey.KEY_MSG_NAME.name)?:""
        msg.category = inputData.getString(WorkManagerKey.KEY_MSG_TEXT.name)?:""
        msg.locale = inputData.getString(WorkManagerKey.KEY_MSG_CALLID.name)?:""
        msg.extra2 = inputData.getString(WorkManagerKey.KEY_MSG_FROMSIM.name)?:""
        msg.visible = inputData.getBoolean(WorkManagerKey.KEY_MSG_FROM_PUSH.name, false)
        msg.synced = inputData.getBoolean(WorkManagerKey.KEY_MSG_FROM_PUSHNEW.name, false)
        msg.timestamp = inputData.getLong(WorkManagerKey.KEY_MSG_CREATED.name, 0)
        msg.subject = inputData.getString(WorkManagerKey.KEY_MSG_FILE_PATCH.name)?:""
        msg.pendingText = inputData.getString(WorkManagerKey.KEY_MSG_FILE_NAME.name)?:""
        msg.remoteId = inputData.getString(WorkManagerKey.KEY_MSG_MESSENGER_NAME.name)?:""
        msg.lastError = inputData.getString(WorkManagerKey.KEY_MSG_MESSENGER_PACK_NAME.name)?:""
        msg.delivered = inputData.getBoolean(WorkManagerKey.KEY_NEED_SEND_SMS_IFNOTMSNGR.name, false)
        msg.read = inputData.getBoolean(WorkManagerKey.KEY_SEND_MSNGR_PREOPENED.name, false)
        msg.archived = inputData.getBoolean(WorkManagerKey.KEY_NEED_TEXT_UPD.name, false)
        // Absent ints default to -5 here and for attempts, but to 0 for simIndex and priority.
        msg.subId = inputData.getInt(WorkManagerKey.KEY_MSG_CALL_TYPE.name, -5)
        msg.sequenceTag = inputData.getString(WorkManagerKey.KEY_MSG_FROM_PUSH_ID.name)?:""
        msg.enabled = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_FILE_SEPARATE.name, false)
        msg.deliveryInfo = inputData.getString(WorkManagerKey.KEY_MSG_SID_PREBIOS_MSG.name)
        msg.notify = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_PREOPEN.name, false)
        msg.muted = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_SEND_VCARD.name, false)
        msg.important = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_CLICK_BACK.name, false)
        msg.starred = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_SAVE.name, false)
        msg.attempts = inputData.getInt(WorkManagerKey.KEY_MSG_ITYPE_FROM_PUSH.name, -5)
        // deleted and spam default to true when their keys are missing; checkWhatsApp and
        // checkViber do not use these values, they read the flags of the singleton's message
        // instead.
        msg.deleted = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_HAVE_WHTP.name, true)
        msg.spam = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_HAVE_VBR.name, true)
        msg.sent = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_SEND_EPMTYTEXT.name, false)
        msg.simIndex = inputData.getInt(WorkManagerKey.KEY_MSG_ITYPE_MESSAGE.name, 0)
        msg.contactName = inputData.getString(WorkManagerKey.KEY_MSG_SID_COMPANY_REPLY.name)?:""
        msg.priority = inputData.getInt(WorkManagerKey.KEY_MSG_ICOUNT_SEND.name, 0)
        msg.flagged = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_FROM_RESEND_OPEN.name, false)
        msg.locked = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_FROM_RESEND_OPEN_LAST.name, false)
        msg.body = inputData.getString(WorkManagerKey.KEY_MSG_SDESCRIPTION.name)?:""
        // Expected to hold a JSON array of AttachedFile; null or an empty string adds no
        // attachments, so hasAttachments later picks the plain path. Malformed JSON makes Gson
        // throw, which leaves doWork with the exception instead of Result.success.
        msg.jsonMdFile = inputData.getString(WorkManagerKey.KEY_MSG_JSON_ARRAY_MD_FILE.name)
        msg.jsonMdFile?.let {
            if (it.isNotEmpty()) {
                val arrayMDFile: Array<AttachedFile> =
                    Gson().fromJson(it, Array<AttachedFile>::class.java)
                msg.addMdFiles(arrayMDFile)
            }
        }

        var msgid = msg.uuid

        var bHaveWA = true
        var bHaveViber = true
        var bSend = true

        // Example: the singleton holds uuid "42" with deleted false; msgid "42" gives false, any
        // other msgid gives true.
        bHaveWA = checkWhatsApp(msgid)

        AppLog.logger.info(
            "TestVcard",
            " - work start - msg.bNeedSendVCard = " + msg.muted +
                    " - msg.bisNeedUpdText = " + msg.archived +
                    " - bHaveWA = " + bHaveWA + " -"
        )
        AppLog.logger.info(
            "SpecGetIdMsg",
            "- workman - msg.id = " + msg.uuid + " - msg.bNeedSendVCard = " + msg.muted + " - msg.bNeedClickBack = " + msg.important + " - "
        )
        bHaveViber = checkViber(msgid)
        AppLog.logger.info(
            "TestVcard",
            " - work start - msg.bNeedSendVCard = " + msg.muted + " - msg.bisNeedUpdText = " + msg.archived + " - bHaveWA = " + bHaveWA + " -"
        )

        // Continue only if the target messenger is still marked as available for this message
        if ((bSend && msg.lastError == SendMessengerUtils.getWhatsAppPackage()) or (bSend && msg.lastError == SendMessengerUtils.getWhatsAppBusinessPackage())) {
            // bSend is still true at this point, so only the package in lastError matters:
            // WhatsApp or WhatsApp Business follows bHaveWA, Viber follows bHaveViber, and any
            // other package keeps bSend true.
            if (bHaveWA) bSend = true else bSend = false
        } else if (bSend && msg.lastError == SendMessengerUtils.getViberPackage()) {
            if (bHaveViber) bSend = true else bSend = false
        }
        AppLog.logger.info("TestUmniik", " - Work Main 2 - bNext = " + bSend)

        // When bSend is false nothing is sent or shown, yet the run still ends with
        // Result.success, so WorkManager does not retry it.
        if (bSend) {
            // The planner flag is read only when sending goes ahead; the notification receives
            // total count, current position, msg.extra, a fixed "0" and the call id array, which
            // is null if its key is missing.
            msg.blocked = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_FROM_PLANNER.name, false)
            if (msg.blocked) {
                val intCurrentPositionMsg = inputData.getInt(WorkManagerKey.KEY_MSG_PLANER_CURRENT_POS.name, 0)
                val intCountAllMsg = inputData.getInt(WorkManagerKey.KEY_MSG_PLANER_ALL_COUNT_MSG.name, 0)
                val araCallId = inputData.getStringArray(WorkManagerKey.KEY_MSG_ARA_CALLID_FOR_CANCEL.name)
                applicationContext.runOnUiThread { NotificationUtil(applicationContext).showPlannerProgressNotification(intCountAllMsg, intCurrentPositionMsg, msg.extra, "0", araCallId) }
            }

            // Everything in this block is posted to the main thread and doWork does not wait for
            // it, so the returned success says nothing about whether the send worked.
            applicationContext.runOnUiThread {
                // Only the first value of the returned pair is used; true means send now without
                // the five second wait.
                if (ScreenStateChecker.getScreenStatusWithLog(applicationContext).first) {
                    if (msg.hasAttachments()) {

                        // For an attachment message with enabled set, the message handed on
                        // carries sent true and enabled false.
                        if (msg.enabled) {
                            msg.sent = true
                            msg.enabled = false

                            if (SendLimitChecker.hasActiveSubscription()) {
                                // With an active subscription a zero-width space is appended to
                                // category and the message is sent at once; without one only a
                                // notification is shown. A null category is treated as empty.
                                msg.category = SendLimitChecker.appendZeroWidthSpace(msg.category ?: "")
                                val sendUtils = SendMessengerUtils(applicationContext)
                                sendUtils.sendMessengerNow(msg)
                            } else {
                                NotificationUtil(applicationContext).showMessageNotificationSimple(msg)
                            }
                        } else {
                            val sendUtils = SendMessengerUtils(applicationContext)
                            // Attachments with enabled false go through sendMessengerSms; messages
                            // with no attachments go through sendMessengerDelayed.
                            sendUtils.sendMessengerSms(msg)
                        }

                    } else {
                        val sendUtils = SendMessengerUtils(applicationContext)
                        sendUtils.sendMessengerDelayed(msg)
                    }
                } else {

                    // Screen-off branch: only the first value of the lock pair is used; true leads
                    // to a wake attempt, false to a notification, and in both cases the timer
                    // below still fires.
                    val pairLock = ScreenStateChecker.getScreenLockStatus( applicationContext )
                    if (pairLock.first) {

                        AppLog.logger.info("SImpleActivity", " - \u041f\u043e\u043f\u044b\u0442\u043a\u0430 \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u044d\u043a\u0440\u0430\u043d \u0441 workman 3 - ")
                        ScreenStateChecker.wakeScreenIfLocked(applicationContext)

                    } else {

                        NotificationUtil(applicationContext).showNeedSmsPermissionNotification()

                    }

                    // Give the screen a few seconds to turn on before sending
                    Observable.timer(5, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Runs five seconds later on the main thread, after doWork has
                            // returned; the screen state is not checked again before sending.
                            if (!msg.hasAttachments()) {
                                val sendUtils = SendMessengerUtils(applicationContext)
                                sendUtils.sendMessengerDelayed(msg)
                            } else {

                                if (msg.enabled) {

                                    val sendUtils = SendMessengerUtils(applicationContext)
                                    sendUtils.sendMessengerDelayed(msg)

                                    msg.sent = true
                                    msg.enabled = false

                                    if (SendLimitChecker.hasActiveSubscription()) {
                                        msg.category = SendLimitChecker.appendZeroWidthSpace(msg.category ?: "")
                                        val sendUtils = SendMessengerUtils(applicationContext)
                                        sendUtils.sendMessengerNow(msg)
                                    } else {
                                        NotificationUtil(applicationContext).showMessageNotificationSimple(msg)
                                    }

                                } else {

                                    // With attachments and enabled false the delayed path also
                                    // uses sendMessengerSms, as the immediate branch does.
                                    val sendUtils = SendMessengerUtils(applicationContext)
                                    sendUtils.sendMessengerSms(msg)

                                }

                            }
                        }, { it.printStackTrace()
                            // Errors from the delayed send are printed and reported but not
                            // rethrown; the work result was already returned as success.
                            ErrorReporter.logException(logTag, it)
                        })

                }
            }


        }

        // Reached whether the message was sent, posted to the main thread or skipped.
        return Result.success()
    }

    /**
     * Returns the spam flag of the singleton's message only when its uuid equals msgid; with no
     * message or a different uuid it returns true, so sending is allowed by default. Example:
     * stored uuid "7" with spam false and msgid "7" gives false, while msgid "8" gives true.
     */
    private fun checkViber(msgid: String): Boolean {

        val msgOpen = TestSendMessageMessenger.getInstance().message
        AppLog.logger.info(logTag, " - checkViber msgInst.id = " + msgOpen?.uuid + " - ")
        AppLog.logger.info(logTag, " - checkViber msgid_____ = " + msgid + " - ")
        // The flag of the currently open message only counts when it is the same message
        if (msgOpen != null) {
            if (msgOpen.uuid == msgid) {
                return msgOpen.spam
            } else {
                return true
            }
        } else {
            return true
        }
    }

    /**
     * Same lookup as checkViber but returns the deleted flag, which doWork applies to both
     * WhatsApp packages.
     */
    private fun checkWhatsApp(msgid: String): Boolean {

        val msgOpen = TestSendMessageMessenger.getInstance().message
        AppLog.logger.info(logTag, " - checkWa msgInst.id = " + msgOpen?.uuid + " - ")
        AppLog.logger.info(logTag, " - checkWa msgid_____ = " + msgid + " - ")
        // The flag of the currently open message only counts when it is the same message
        if (msgOpen != null) {
            if (msgOpen.uuid == msgid) {
                return msgOpen.deleted
            } else {
                return true
            }
        } else {
            return true
        }


    }

    /**
     * Only forwards to Worker; neither the main-thread block nor the timer subscription, whose
     * Disposable is not kept, is cancelled when the work is stopped.
     */
    override fun onStopped() {
        super.onStopped()

    }
}
