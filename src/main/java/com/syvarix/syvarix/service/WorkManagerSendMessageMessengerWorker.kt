/*
 * Runs one background job that rebuilds a message from the WorkManager input data and hands it to
 * SendMessengerUtils for delivery through a messenger app. doWork copies each input key into an
 * SmsMessage2 and decodes optional JSON attachments. It then compares the message against the
 * shared TestSendMessageMessenger.instance record, through checkWhatsApp and checkViber, to decide
 * whether to continue. Sending is posted to the UI thread: if the screen counts as on, the message
 * is dispatched at once; otherwise the code wakes a locked screen or records the blocked-screen
 * case, then retries the same dispatch once after a five-second timer.
 */
package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.AttachedFile
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.local.PrefHelper.Key
import com.syvarix.syvarix.model.local.TestSendMessageMessenger
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.ScreenStateChecker
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.io.File
import java.util.concurrent.TimeUnit
import io.reactivex.Observable

/**
 * WorkManager creates each instance with the enqueued input data; apart from the log tag, the
 * worker keeps no fields and reads shared singletons for everything else.
 */
class WorkManagerSendMessageMessengerWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    /**
     * Tag for the check logs and error reporting; several log calls in doWork pass their own
     * literal tags instead.
     */
    val tag = "WorkManagerForSms"

    /**
     * Returns the spam flag of the shared TestSendMessageMessenger message only when its uuid
     * equals msgid; with no shared message or a different uuid it returns true. Example: shared
     * uuid "a" and msgid "b" give true whatever spam holds.
     */
    private fun checkViber(msgid: String): Boolean {
        val msgInst = TestSendMessageMessenger.instance.message
        AppLog.info(tag, " - checkViber msgInst.id = ${msgInst?.uuid} - ")
        AppLog.info(tag, " - checkViber msgid_____ = $msgid - ")
        return if (msgInst != null && msgInst.uuid == msgid) {
            msgInst.spam
        } else {
            true
        }
    }

    /**
     * Same matching as checkViber, but returns the shared message's deleted flag; doWork uses this
     * result only when the target package is one of the two WhatsApp package constants.
     */
    private fun checkWhatsApp(msgid: String): Boolean {
        val msgInst = TestSendMessageMessenger.instance.message
        AppLog.info(tag, " - checkWa msgInst.id = ${msgInst?.uuid} - ")
        AppLog.info(tag, " - checkWa msgid_____ = $msgid - ")
        return if (msgInst != null && msgInst.uuid == msgid) {
            msgInst.deleted
        } else {
            true
        }
    }

    /**
     * Only delegates to the base class; the retry timer scheduled in doWork is not tied to this
     * callback.
     */
    override fun onStopped() {
        super.onStopped()
    }

    /**
     * Runs on WorkManager's background thread, but every send step is posted to the main thread,
     * so the method returns before those sends run.
     */
    override fun doWork(): Result {

        val msg = SmsMessage2()
        // Counts every run in preferences before any input is read, so skipped and deferred runs
        // are counted as well.
        PrefHelper.instance.incrementIntValue(Key.KEY_COUNT_WORKMAN_SEND_MSNGR)

        // Missing string inputs become empty strings, so uuid matching and package comparisons
        // never see null; property names do not follow key names, e.g. the message text lands in
        // category and the target package in lastError.
        msg.uuid = inputData.getString(WorkManagerKey.KEY_MSG_ID.name) ?: ""
        msg.tag = inputData.getString(WorkManagerKey.KEY_MSG_NUMBER.name) ?: ""
        msg.group = inputData.getString(WorkManagerKey.KEY_MSG_NUMBER_EDIT.name) ?: ""
        msg.title = inputData.getString(WorkManagerKey.KEY_MSG_NAME.name) ?: ""
        msg.category = inputData.getString(WorkManagerKey.KEY_MSG_TEXT.name) ?: ""
        msg.locale = inputData.getString(WorkManagerKey.KEY_MSG_CALLID.name) ?: ""
        msg.extra = inputData.getString(WorkManagerKey.KEY_MSG_FROMSIM.name) ?: ""
        // visible and synced hold the two push flags; together with a non-empty sequenceTag they
        // decide bFromPush below.
        msg.visible = inputData.getBoolean(WorkManagerKey.KEY_MSG_FROM_PUSH.name, false)
        msg.synced = inputData.getBoolean(WorkManagerKey.KEY_MSG_FROM_PUSHNEW.name, false)
        msg.timestamp = inputData.getLong(WorkManagerKey.KEY_MSG_CREATED.name, 0)
        msg.subject = inputData.getString(WorkManagerKey.KEY_MSG_FILE_PATCH.name) ?: ""
        msg.pendingText = inputData.getString(WorkManagerKey.KEY_MSG_FILE_NAME.name) ?: ""
        msg.remoteId = inputData.getString(WorkManagerKey.KEY_MSG_MESSENGER_NAME.name) ?: ""
        msg.lastError = inputData.getString(WorkManagerKey.KEY_MSG_MESSENGER_PACK_NAME.name) ?: ""
        msg.delivered = inputData.getBoolean(WorkManagerKey.KEY_NEED_SEND_SMS_IFNOTMSNGR.name, false)
        msg.read = inputData.getBoolean(WorkManagerKey.KEY_SEND_MSNGR_PREOPENED.name, false)
        msg.archived = inputData.getBoolean(WorkManagerKey.KEY_NEED_TEXT_UPD.name, false)
        // Absent integer keys default to -5 here and for attempts, and to 0 for simIndex and
        // priority.
        msg.subId = inputData.getInt(WorkManagerKey.KEY_MSG_CALL_TYPE.name, -5)
        msg.sequenceTag = inputData.getString(WorkManagerKey.KEY_MSG_FROM_PUSH_ID.name) ?: ""
        msg.enabled = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_FILE_SEPARATE.name, false)
        // deliveryInfo is the only string read without an empty-string fallback, so it stays null
        // when the key is absent.
        msg.deliveryInfo = inputData.getString(WorkManagerKey.KEY_MSG_SID_PREBIOS_MSG.name)
        // notify, deleted and spam default to true when absent, unlike the other booleans.
        msg.notify = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_PREOPEN.name, true)
        msg.muted = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_SEND_VCARD.name, false)
        msg.important = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_CLICK_BACK.name, false)
        msg.starred = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_SAVE.name, false)
        msg.attempts = inputData.getInt(WorkManagerKey.KEY_MSG_ITYPE_FROM_PUSH.name, -5)
        // The availability checks below read deleted and spam from the shared
        // TestSendMessageMessenger message, not from these copies on msg.
        msg.deleted = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_HAVE_WHTP.name, true)
        msg.spam = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_HAVE_VBR.name, true)
        msg.sent = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_NEED_SEND_EPMTYTEXT.name, false)
        msg.simIndex = inputData.getInt(WorkManagerKey.KEY_MSG_ITYPE_MESSAGE.name, 0)
        msg.contactName = inputData.getString(WorkManagerKey.KEY_MSG_SID_COMPANY_REPLY.name) ?: ""
        msg.priority = inputData.getInt(WorkManagerKey.KEY_MSG_ICOUNT_SEND.name, 0)
        msg.locked = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_FROM_RESEND_OPEN_LAST.name, false)
        msg.flagged = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_FROM_RESEND_OPEN.name, false)
        msg.body = inputData.getString(WorkManagerKey.KEY_MSG_SDESCRIPTION.name) ?: ""

        // The raw JSON is stored on msg even when null or empty; it is parsed only when it has
        // content.
        val allFilesJsonString = inputData.getString(WorkManagerKey.KEY_MSG_JSON_ARRAY_MD_FILE.name)
        msg.jsonMdFile = allFilesJsonString

        if (!allFilesJsonString.isNullOrEmpty()) {
            // Gson maps the JSON array to AttachedFile objects; malformed JSON throws out of
            // doWork before anything is sent.
            val allFiles = Gson().fromJson(allFilesJsonString, Array<AttachedFile>::class.java)
            msg.addMdFiles(allFiles)
        }

        AppLog.info("WorkManagerResendMsngrOpenMessage", " - work man work msg.id = ${msg.uuid} - ")

        // True if either push flag is set or a push id was supplied; it picks the SendLimitChecker
        // flag and preference key used later. Example: visible=false, synced=false, sequenceTag=""
        // gives false.
        val bFromPush = msg.visible or msg.synced or (msg.sequenceTag.isNotEmpty())

        AppLog.info("TESTSENDSTATUS", " - work fDisplayIsBlockedSendSMS 1 - msg.text = ${msg.category} - ")
        AppLog.info("TestDateWork", " - work - msg.text = ${msg.category} -  msg.pathFile = ${msg.subject}")
        // The current time is formatted as HH:mm:ss only for the log lines that follow.
        val now = DateTime.now().millis
        val dtfOut = DateTimeFormat.forPattern("HH:mm:ss")
        val nowDatePrint: String = dtfOut.print(now)
        AppLog.info("TestDateWork222", " - work - msg.text = ${msg.category} -  now = $nowDatePrint - now millis = ${DateTime.now().millis}")
        AppLog.info("NewTTTT", " - work - msg.text = ${msg.category} -  now = $nowDatePrint - ")

        // A vCard send stays requested only if the generated file path stored in preferences still
        // exists on disk; otherwise muted is cleared, so the branches below treat the message as
        // having no vCard.
        if (msg.muted) {
            val fileNameVcfGenereted = PrefHelper.instance.getString2(Key.KEY_PATCH_FILE_VCF_GENERATED) ?: ""
            if (!File(fileNameVcfGenereted).exists()) {
                msg.muted = false
            }
        }

        // A toast has to be shown from a thread with a Looper, hence the hop to the main thread.
        if (msg.read) {
            applicationContext.runOnUiThread {
                toast(applicationContext.getString(R.string.toast_check_watsapp))
            }
        }

        // Both checks always run; only the one matching the target package is used.
        val bHaveWhatsApp = checkWhatsApp(msg.uuid)
        val bHaveVIber = checkViber(msg.uuid)

        AppLog.info("TestVcard", " - work start - msg.bNeedSendVCard = ${msg.muted} - msg.bisNeedUpdText = ${msg.archived} - bHaveWA = $bHaveWhatsApp -")

        // bNext gates the whole send. Example: lastError equal to viberPackage uses bHaveVIber;
        // any package other than the WhatsApp, WhatsApp Business or Viber constants gives true, so
        // the send goes ahead.
        val bNext = if (msg.lastError == SendMessengerUtils.whatsAppPackage || msg.lastError == SendMessengerUtils.whatsAppBusinessPackage) {
            bHaveWhatsApp
        } else if (msg.lastError == SendMessengerUtils.viberPackage) {
            bHaveVIber
        } else {
            true
        }

        AppLog.info("TestUmniik", " - Work Main - bNext = $bNext - pack = ${msg.lastError} - bHaveViber = $bHaveVIber - bHaveWa = $bHaveWhatsApp - ")

        // When bNext is false nothing is sent, yet the method still returns success.
        if (bNext) {

            // The planner flag is stored in msg.blocked before sending; planner runs also get a
            // progress notification built from the position and total count.
            val bFromPlanner = inputData.getBoolean(WorkManagerKey.KEY_MSG_B_FROM_PLANNER.name, false)
            msg.blocked = bFromPlanner
            if (bFromPlanner) {

                val intCurrentPositionMsg = inputData.getInt(WorkManagerKey.KEY_MSG_PLANER_CURRENT_POS.name, 0)
                val intCountAllMsg = inputData.getInt(WorkManagerKey.KEY_MSG_PLANER_ALL_COUNT_MSG.name, 0)
                // araCallId is null when the key is absent and is passed through unchanged.
                val araCallId = inputData.getStringArray(WorkManagerKey.KEY_MSG_ARA_CALLID_FOR_CANCEL.name)
                applicationContext.runOnUiThread {
                    NotificationUtil(applicationContext).showPlannerProgress(intCountAllMsg, intCurrentPositionMsg, msg.tag, "0", araCallId)
                }
            }

            // Everything inside this block runs on the main thread, possibly after doWork has
            // already returned.
            applicationContext.runOnUiThread {

                // Only the first element of the returned pair is used; true sends the message
                // immediately.
                if (ScreenStateChecker.getScreenStatusWithLog(applicationContext).first) {
                    // Viber targets skip the attachment and vCard handling entirely.
                    if (msg.lastError == SendMessengerUtils.viberPackage) {
                        SendMessengerUtils(applicationContext).sendViber(msg)
                    } else {
                        // Messages with attachments or a pending vCard take the multi-step path;
                        // plain text goes straight to sendMessenger.
                        if (msg.hasAttachments() || msg.muted) {
                            var nextStep = true
                            // A vCard without attachments is forced into separate-send mode
                            // (enabled = true); if sent is already set, sendMessengerMain handles
                            // it alone and the follow-up step is skipped.
                            if (!msg.hasAttachments() && msg.muted) {
                                msg.enabled = true
                                if (msg.sent) {
                                    SendMessengerUtils(applicationContext).sendMessengerMain(msg)
                                    nextStep = false
                                }
                            }

                            if (nextStep) {
                                // In separate mode the message is sent first, then a copy with
                                // sent=true and enabled=false goes to sendMessengerFiles; working
                                // on a copy leaves msg's own flags unchanged.
                                if (msg.enabled) {
                                    SendMessengerUtils(applicationContext).sendMessenger(msg)
                                    val clonedMsg = MessagesUtil.instanceLazy.copyMessage(msg)
                                    clonedMsg.sent = true
                                    clonedMsg.enabled = false
                                    // Push-originated copies are gated by isAmoChatEnabled, others
                                    // by isSmsEnabled; when the gate is off, the copy is shown as
                                    // a notification instead of being sent.
                                    if (bFromPush) {
                                        if (SendLimitChecker.isAmoChatEnabled) {
                                            // appendZeroWidthSpace adds a zero-width space to the
                                            // copy's text before the file send.
                                            clonedMsg.category = SendLimitChecker.appendZeroWidthSpace(clonedMsg.category ?: "")
                                            SendMessengerUtils(applicationContext).sendMessengerFiles(clonedMsg)
                                        } else {
                                            NotificationUtil(applicationContext).showWhatsAppNotification(clonedMsg)
                                        }
                                    } else {
                                        if (SendLimitChecker.isSmsEnabled) {
                                            clonedMsg.category = SendLimitChecker.appendZeroWidthSpace(clonedMsg.category ?: "")
                                            SendMessengerUtils(applicationContext).sendMessengerFiles(clonedMsg)
                                        } else {
                                            NotificationUtil(applicationContext).showWhatsAppNotification(clonedMsg)
                                        }
                                    }
                                } else {
                                    // With attachments but without separate mode,
                                    // sendMessengerMain gets the whole message in one call.
                                    SendMessengerUtils(applicationContext).sendMessengerMain(msg)
                                }
                            }
                        } else {
                            SendMessengerUtils(applicationContext).sendMessenger(msg)
                        }
                    }
                } else {

                    // Screen off: a locked screen is only woken; an unlocked but dark screen may
                    // record the blocked send and always raises the screen-off notification.
                    if (ScreenStateChecker.getScreenLockStatus(applicationContext).first) {
                        AppLog.info("SImpleActivity", " - Попытка включить экран с workman 1 - ")
                        ScreenStateChecker.wakeScreenIfLocked(applicationContext)
                    } else {
                        // Each origin reads its own preference: push messages use
                        // KEY_INTEGRATION_SEND_SMSIFBLOCKED, which defaults to true, and others
                        // use KEY_CALL_SEND_SMSIFBLOCKED; either way the value is false when the
                        // matching SendLimitChecker flag is off.
                        val bIfBlockedSendSMS = if (bFromPush) {
                            if (SendLimitChecker.isAmoChatEnabled) {
                                PrefHelper.instance.getBooleanDefaultTrue(Key.KEY_INTEGRATION_SEND_SMSIFBLOCKED)
                            } else false
                        } else {
                            if (SendLimitChecker.isSmsEnabled) {
                                PrefHelper.instance.getBoolean(Key.KEY_CALL_SEND_SMSIFBLOCKED)
                            } else false
                        }

                        if (bIfBlockedSendSMS) {
                            AppLog.info("TESTSENDSTATUS", " - work fDisplayIsBlockedSendSMS 2 - msg.text = ${msg.category} - ")
                            // Every U+200B zero-width space is stripped from the text before it is
                            // passed on, so only the visible text is recorded.
                            TestSendMessageMessenger.instance.displayIsBlockedSendSms(msg, (msg.category
                                    ?: "").replace("\u200B", "", true))
                        }
                        NotificationUtil(applicationContext).notifyScreenOff()
                    }

                    // Screen is not on: try sending again after a 5 second delay on the main thread
                    Observable
                            .timer(5, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Consumer<Long> {
                                // Repeats the immediate dispatch once without rechecking the
                                // screen, bNext or the send gates; it works on the same msg, so a
                                // flag set here, such as enabled, stays set on it.
                                @Throws(Exception::class)
                                override fun accept(tick: Long) {

                                    if (msg.lastError == SendMessengerUtils.viberPackage) {
                                        SendMessengerUtils(applicationContext).sendViber(msg)
                                    } else {
                                        if (msg.hasAttachments() || msg.muted) {
                                            var nextStep = true
                                            if (!msg.hasAttachments() && msg.muted) {
                                                msg.enabled = true
                                                if (msg.sent) {
                                                    SendMessengerUtils(applicationContext).sendMessengerMain(msg)
                                                    nextStep = false
                                                }
                                            }

                                            if (nextStep) {
                                                if (msg.enabled) {
                                                    SendMessengerUtils(applicationContext).sendMessenger(msg)
                                                    val clonedMsg = MessagesUtil.instanceLazy.copyMessage(msg)
                                                    clonedMsg.sent = true
                                                    clonedMsg.enabled = false
                                                    if (bFromPush) {
                                                        if (SendLimitChecker.isAmoChatEnabled) {
                                                            clonedMsg.category = SendLimitChecker.appendZeroWidthSpace(clonedMsg.category ?: "")
                                                            SendMessengerUtils(applicationContext).sendMessengerFiles(clonedMsg)
                                                        } else {
                                                            NotificationUtil(applicationContext).showWhatsAppNotification(msg)
                                                        }
                                                    } else {
                                                        if (SendLimitChecker.isSmsEnabled) {
                                                            clonedMsg.category = SendLimitChecker.appendZeroWidthSpace(clonedMsg.category ?: "")
                                                            SendMessengerUtils(applicationContext).sendMessengerFiles(clonedMsg)
                                                        } else {
                                                            NotificationUtil(applicationContext).showWhatsAppNotification(clonedMsg)
                                                        }
                                                    }
                                                } else {
                                                    SendMessengerUtils(applicationContext).sendMessengerMain(msg)
                                                }
                                            }
                                        } else {
                                            SendMessengerUtils(applicationContext).sendMessenger(msg)
                                        }
                                    }
                                }
                            }, object : Consumer<Throwable> {
                                // Errors from the timer or the dispatch are printed and reported
                                // under this worker's tag; they cannot change the work result,
                                // because doWork has already returned.
                                @Throws(Exception::class)
                                override fun accept(throwable: Throwable) {
                                    throwable.printStackTrace()
                                    ErrorReporter.logError(tag, throwable)
                                }
                            })
                }
            }
        }

        // Success is returned whether the message was sent, deferred to the timer or skipped by
        // bNext, so WorkManager does not run this work again.
        return Result.success()
    }
}
