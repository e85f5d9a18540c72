/*
 * Turns incoming messenger notifications into automatic replies and keeps the stored reply rules
 * (AutoReplyRule2) in Realm. parseNotification reads a posted notification into an
 * AutoReplyMessage. fsendAutoReplyIfNeed2 hands ordinary texts to AutoReplyRunner and treats texts
 * starting with "@" as pattern-edit commands, answered through the notification's RemoteInput. For
 * a contact's conversation state (AutoReplyRule), matchReplies picks candidate rules,
 * applyReplyRule enforces each rule's daily send limit and moves the contact between menu levels,
 * and dispatchReply handles a wrong menu choice. Report messages are queued in the contact's
 * messages list and sent later by fCheckArrayMessageForSend. Many loaders and savers return
 * Observables that do no work until subscribed, and the one shared instance keeps the last Context
 * from fsendAutoReplyIfNeed2, which the menu handlers use for their resource strings.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import androidx.work.WorkManager
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.AlarmReceiver
import com.syvarix.syvarix.service.SendMessengerUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyLimitSettings
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRef
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AutoReplyTemplate
import com.syvarix.syvarix.utils.ContactVcfHelper
import com.syvarix.syvarix.utils.CrashReporter
import com.syvarix.syvarix.utils.LogEntry
import com.syvarix.syvarix.utils.Logger
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.QrCodeRepository
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.SmsSender
import com.syvarix.syvarix.utils.TestTags
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmList
import org.jetbrains.anko.runOnUiThread
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Every accessor in the companion returns the same object built in SingletonHolder. That object
 * carries mutable state in context, so every caller shares the Context last stored by
 * fsendAutoReplyIfNeed2.
 */
class AutoReplyMsgUtils {

    /**
     * Assigned only in fsendAutoReplyIfNeed2. Until that has run, context?.getString in the menu
     * handlers, addReviewMessage and the limit reports in applyReplyRule yields null. Those places
     * then keep a null text or fall back to the text they build themselves.
     */
    private var context: Context? = null

    companion object {
        /**
         * Reading instance forces SingletonHolder to initialise, so the first access constructs
         * the object and every later access returns that same object.
         */
        val instance: AutoReplyMsgUtils by lazy { SingletonHolder.instance }
        private val clTag: String = "AutoReplyMsgUtils"
        /**
         * Written only by loadFeatureFlag. Until loadFeatureFlag runs, isFeatureAvailable and
         * isInitialized both report false.
         */
        private var fFeatureIsAvailable: Boolean = false
        private var fInitialized: Boolean = false
        /**
         * Held in the companion, not on the instance. setCurrentReply, getCurrentReply and
         * clearCurrentReply therefore share one slot for the whole process.
         */
        private var currentReply: AutoReplyRule2? = null

        fun getTag(): String {
            return clTag
        }

        fun isInitialized(): Boolean {
            return fInitialized
        }

        fun isFeatureAvailable(): Boolean {
            return fFeatureIsAvailable
        }

        // the names the callers use for the members above
        @get:JvmName("tagValue")
        val tag: String get() = clTag
        val TAG: String get() = clTag
        val logTag: String get() = clTag
        @get:JvmName("isInitializedValue")
        val isInitialized: Boolean get() = fInitialized
        val isFeatureEnabled: Boolean get() = fFeatureIsAvailable

        /**
         * The getter of instance already compiles to getInstance(), so this function needs a
         * different JVM name to avoid a signature clash.
         */
        @JvmName("instanceOf")
        fun getInstance(): AutoReplyMsgUtils = instance
        fun getInstanceLazy(): AutoReplyMsgUtils = instance
        fun getRepository(): AutoReplyMsgUtils = instance

        /**
         * A static entry point to the private scheduleAutoReply. It works on whichever instance is
         * passed in, and has the same preconditions and return value.
         */
        fun scheduleReply(utils: AutoReplyMsgUtils, sTag: String, sNamePack: String, sNumber: String, mdAutoReply: AutoReplyRule2,
                          fIsDelivered: Boolean, fIsArchived: Boolean, ssIdNotifyMsg: String, context: Context): Pair<String, String> =
            utils.scheduleAutoReply(sTag, sNamePack, sNumber, mdAutoReply, fIsDelivered, fIsArchived, ssIdNotifyMsg, context)
    }

    // AutoReplyMsgUtils.instance() reads as the instance itself
    operator fun invoke(): AutoReplyMsgUtils = this

    /**
     * The JVM initialises this nested object once, on first reference. That gives one-time
     * construction even if several threads read instance together.
     */
    private object SingletonHolder {
        val instance = AutoReplyMsgUtils()
    }

    /**
     * Returns true when the reply may be used for this contact; matchReplies keeps only replies
     * for which this is true. A reply not limited to a company always passes. A company-only reply
     * fails when the contact has no selected id. Otherwise it passes only if the contact's
     * answerIds contain the reply's uuid.
     */
    private fun isTemplateBlocked(mdReplayBl: AutoReplyRule2, mdContactInfo: AutoReplyRule?): Boolean {
        if (mdReplayBl.workOnlyInCompany) {
            val emails = mdContactInfo?.getSelectedId()
            if (emails.isNullOrEmpty()) {
                AppLog.logger.info("Test_Action_Multi", " - Компании нет шаблон не требуется - ")
                return false
            }
            val sidCompany = mdReplayBl.uuid
            // Null entries in answerIds are dropped first. A missing match becomes "", so the test
            // below is a plain emptiness check.
            val lTemplates = mdContactInfo?.answerIds?.filterNotNull()?.filter { s -> s == sidCompany }?.firstOrNull() ?: ""
            if (!lTemplates.isNullOrEmpty()) {
                AppLog.logger.info("Test_Action_Multi", " - в списках ожидания состоит - ")
                return true
            } else {
                return false
            }
        } else {
            AppLog.logger.info("Test_Action_Multi", " - Шаблон доступен вне компании - ")
            return true
        }
    }

    /**
     * An empty or null keyword list matches any text. Otherwise the keywords are tried against the
     * lower-cased text first and then against the original. `or` on Booleans evaluates both calls,
     * even when the first already matched.
     */
    private fun matchesKeywords(keywordsCsv: String?, textIncomingMsgLower: String, textIncomingMsgOriginal: String): Boolean {
        return if (keywordsCsv != null && keywordsCsv.isNotEmpty()) {
            matchesAnyKeyword(keywordsCsv, textIncomingMsgLower) or matchesAnyKeyword(keywordsCsv, textIncomingMsgOriginal)
        } else {
            true
        }
    }

    /**
     * Succeeds only when the whole input matches, ignoring case. Example: pattern "hi" matches
     * "HI" but not "hi there". An invalid pattern makes the Regex constructor throw
     * PatternSyntaxException, which reaches the caller.
     */
    private fun matchesExactRegex(patternRegex: String, inputTtext: String): Boolean {
        val regex1 = Regex(patternRegex, RegexOption.IGNORE_CASE)
        regex1.matchEntire(inputTtext)
        val b3 = regex1.containsMatchIn(inputTtext)
        val b4 = regex1.matches(inputTtext)
        AppLog.logger.info(clTag, " - fCheckTextEqualIRegex b3 = $b4 - patternRegex = $patternRegex - inputTtext = $inputTtext - ")
        return b4
    }

    /**
     * Succeeds when any part of the input matches, ignoring case. Example: pattern "hi" matches
     * "oh HI there". Keyword and mask checks all rely on this function, so an invalid pattern in
     * any stored rule throws out of the calling filter.
     */
    private fun containsRegex(patternRegex: String, inputTtext: String): Boolean {
        val regex1 = Regex(patternRegex, RegexOption.IGNORE_CASE)
        regex1.matchEntire(inputTtext)
        val b3 = regex1.matches(inputTtext)
        val b4 = regex1.containsMatchIn(inputTtext)
        AppLog.logger.info(clTag, " - fCheckTextRegex b2 = $b4 - patternRegex = $patternRegex - inputTtext = $inputTtext - ")
        return b4
    }

    /**
     * Queues one auto-reply send through WorkManager and sets an alarm that broadcasts
     * AlarmReceiver.actionCancelNotify for the given notification id 5 minutes later.
     * Precondition: ssIdNotifyMsg must be decimal integer text. Returns the second value from
     * createSendWorkRequest divided by 1000, as a string, together with the id of the enqueued
     * work request.
     */
    private fun scheduleAutoReply(
            sTag: String,
            sNamePack: String,
            sNumber: String,
            mdAutoReply: AutoReplyRule2,
            fIsDelivered: Boolean,
            fIsArchived: Boolean,
            ssIdNotifyMsg: String,
            context: Context
    ): Pair<String, String> {
        // The message number is the normalised sTag, and its text comes from sNumber. muted
        // mirrors fIsDelivered. send is assigned twice, and the later assignment leaves it equal
        // to fIsArchived.
        val message2 = SmsMessage2().apply {
            text = sNumber
            packName = sNamePack
            number = PrefixUtil.getInstance().normalizeNumber(sTag)
            mdFiles = mdAutoReply.mdFiles
            jsonMdFile = mdAutoReply.mdFileJson
            send = false
            muted = fIsDelivered
            delivered = false
            archived = false
            notified = false
            starred = false
            messageType = MessagesUtil.MessageType.getTypeAutoReply()
            send = fIsArchived
        }
        AppLog.logger.info(clTag, " ----- message.number = ${message2.number} - packName = $sNamePack")

        // When text marking is enabled, markText rewrites the text. Otherwise any zero-width
        // spaces (U+200B) are stripped, and a null text becomes "".
        if (SendLimitChecker.isTextMarkEnabled()) {
            val xxFileDescription = message2.text
            message2.text = SendLimitChecker.markText(xxFileDescription ?: "")
        } else {
            message2.text = (message2.text ?: "").replace("\u200B", "")
        }
        val sendMessengerUtils = SendMessengerUtils(context)
        val sendWorkRequest = sendMessengerUtils.createSendWorkRequest(message2)
        val sNewUuid = sendWorkRequest.first.id.toString()
        // The work is enqueued before the alarm is built. If the parse below throws, the send is
        // therefore already queued even though no alarm gets set.
        WorkManager.getInstance(context).enqueue(sendWorkRequest.first)
        // Integer division when the value is an Int or Long, so 90500 becomes 90.
        val sUTC_phoneNumber = sendWorkRequest.second / 1000

        val dlm01Broad = AlarmReceiver.actionCancelNotify
        val dlm02Act = Intent(dlm01Broad)
        dlm02Act.apply {
            // Integer.parseInt throws NumberFormatException for an id that is not a plain integer.
            // The exception propagates out of this method.
            putExtra(AlarmReceiver.extraCode, Integer.parseInt(ssIdNotifyMsg))
        }
        // Собираем PendingIntent
        val operation = PendingIntent.getBroadcast(context, ssIdNotifyMsg.hashCode(), dlm02Act, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The PendingIntent above uses ssIdNotifyMsg.hashCode() as its request code. Scheduling
        // again for the same id updates the existing broadcast's extras (FLAG_UPDATE_CURRENT)
        // instead of creating a second intent. The alarm for that id is replaced rather than
        // doubled.
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // All branches fire 5 * 60 * 1000 = 300000 ms after the elapsed-realtime clock's current
        // value, waking the device. Changes to the wall clock do not move the alarm. API 23+ may
        // fire during idle, API 19+ fires exactly, and older versions let the system batch the
        // alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5 * 60 * 1000, operation)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5 * 60 * 1000, operation)
        } else {
            manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5 * 60 * 1000, operation)
        }

        // The first element is the derived number as text and the second is the WorkManager
        // request id, which callers can use to look up or cancel the work.
        return Pair(sUTC_phoneNumber.toString(), sNewUuid)
    }

    /**
     * Handles a wrong menu answer when the limit mode is "answer". It prompts with the level's
     * textIfNoVariants, or with a default resource text, and counts the attempt. Once the count
     * passes the limit, it sends the limit text instead and drops the contact back to the main
     * level.
     */
    private fun handleCategoryNotFound(mdContactInfo: AutoReplyRule) {
        AppLog.logger.info("Test_Action_Multi", " - Кандидат пустой не правильно ввели номер - ")
        var mdReplyNotFound = AutoReplyRule2()
        mdReplyNotFound.apply {
            // Both texts stay null when no Context has been stored yet.
            incomingText = context?.getString(R.string.reply_navigation_back_category_not_found)
            outgoingText = context?.getString(R.string.please_select_variant_from_list)
        }
        try {
            // Looks up the rule for the contact's selected id, and lets that rule's non-empty
            // textIfNoVariants replace the default prompt.
            val idNextLevel = mdContactInfo.getSelectedId()
            if (idNextLevel != null && idNextLevel.isNotEmpty()) {
                val findResult = findReplyById(idNextLevel)
                if (findResult.first == 1) {
                    val mdReplyObj = findResult.second
                    val reason = mdReplyObj?.textIfNoVariants
                    if (reason != null && reason.isNotEmpty()) {
                        mdReplyNotFound.outgoingText = reason
                    }
                }
            }
        } catch (e: Exception) {
            // A failed lookup is reported, and the default prompt stands.
            e.printStackTrace()
            CrashReporter.report(clTag + "_getReplyWHOBS_getTextForNotVariant", e)
        }

        // Example with the default limit of 2: the first three wrong answers raise attempts to 1,
        // 2 and 3. The third wrong answer passes the check because 3 > 2, so it gets the limit
        // text, and the counter restarts at 0.
        mdContactInfo.attempts++
        val constLimitWhereType01_count = mdContactInfo.limitSettings?.limitVariantNoCorrect ?: 2
        if (mdContactInfo.attempts > constLimitWhereType01_count) {
            // A missing textIfVariantNotCorrectLimit gives an empty outgoing text here.
            var textLimitNotNumber = mdContactInfo.limitSettings?.textIfVariantNotCorrectLimit ?: ""
            mdReplyNotFound.apply { outgoingText = textLimitNotNumber }
            mdContactInfo.attempts = 0
            // Resets the menu position to the main level and clears every per-level id, so the
            // contact's next message is matched as a fresh start.
            mdContactInfo.setCurrentLevelId(mdContactInfo.mainLevelId)
            mdContactInfo.setPreviousLevel(null)
            mdContactInfo.setSelectedVariant(null)
            mdContactInfo.setSelectedMainId(null)
            if (mdContactInfo.otherReplyIds != null) mdContactInfo.otherReplyIds = null
        }

        // The contact's next reply is the synthetic rule built above. Its state and outgoing text
        // are copied onto the contact so that the caller can send them.
        mdContactInfo.state = mdReplyNotFound.priority
        mdContactInfo.setLastCategory(mdContactInfo.categoryCode)
        mdContactInfo.outgoingText = mdReplyNotFound.outgoingText
        mdContactInfo.setNextReply(mdReplyNotFound)
    }

    /**
     * Handles a wrong menu answer in "wait" mode, and also serves as the prompt step of
     * handleLevelExhausted. It builds the same prompt as handleCategoryNotFound, but leaves
     * attempts and the current level untouched, so the contact stays on the same menu.
     */
    private fun handleSelectionRetry(mdContactInfo: AutoReplyRule) {
        AppLog.logger.info("Test_Action_Multi", " - Кандидат пустой не правильно ввели номер - ")
        var mdReplyNotFound = AutoReplyRule2().apply {
            incomingText = context?.getString(R.string.reply_navigation_back_category_not_found)
            outgoingText = context?.getString(R.string.please_select_variant_from_list)
        }

        try {
            var textLimit: String? = null
            val nextLevelId = mdContactInfo.getSelectedId()
            if (nextLevelId != null && nextLevelId.isNotEmpty()) {
                val findResult = findReplyById(nextLevelId)
                if (findResult.first == 1) {
                    val mdReplayObj = findResult.second
                    textLimit = mdReplayObj?.textIfNoVariants
                    // Only a non-empty textIfNoVariants overrides the default "select a variant"
                    // prompt.
                    if (!textLimit.isNullOrEmpty()) {
                        mdReplyNotFound.outgoingText = textLimit
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            CrashReporter.report(clTag + "_getReplyWHOBS_getTextForNotVariant", e)
        }
        mdContactInfo.state = mdReplyNotFound.priority
        mdContactInfo.setLastCategory(mdContactInfo.categoryCode)
        mdContactInfo.outgoingText = mdReplyNotFound.outgoingText
        mdContactInfo.setNextReply(mdReplyNotFound)
    }

    /**
     * Handles a wrong answer in "nothing" mode, which is also the default. Example with limit 2:
     * with attempts at 0, 1 and 2 the contact is prompted again and attempts becomes 1, 2 and 3.
     * On the next wrong answer 3 > 2 holds, and the next reply is cleared instead of prompting.
     * applyReplyRule sets attempts back to 0 on the next accepted answer.
     */
    private fun handleLevelExhausted(mdContactInfo: AutoReplyRule) {
        AppLog.logger.info("Test_Action_Multi", " - Кандидат пустой не правильно ввели номер - ")
        val constLimitWhereType01_count = mdContactInfo.limitSettings?.limitVariantNoCorrect ?: 2
        if (mdContactInfo.attempts > constLimitWhereType01_count) {
            mdContactInfo.setNextReply(null)
        } else {
            mdContactInfo.attempts++
            handleSelectionRetry(mdContactInfo)
        }
    }

    /**
     * Chooses the handler for a wrong menu answer by the limit-settings mode last copied onto the
     * contact. Without limit settings the "nothing" mode applies. Any mode value other than wait,
     * nothing or answer changes nothing.
     */
    private fun dispatchReply(mdContactInfo: AutoReplyRule) {
        val objControlModeType = mdContactInfo.limitSettings?.actionIfVariantNoCorLimit
                ?: MultiReplyOptions.getModeNothing()

        if (objControlModeType == MultiReplyOptions.getModeWait()) {
            handleSelectionRetry(mdContactInfo)
        } else if (objControlModeType == MultiReplyOptions.getModeNothing()) {
            handleLevelExhausted(mdContactInfo)
        } else if (objControlModeType == MultiReplyOptions.getModeAnswer()) {
            handleCategoryNotFound(mdContactInfo)
        }
        AppLog.logger.info("Test_Action_Multi", " - Кандидат пустой не правильно ввели номер - ")
    }

    /**
     * Each comma-separated entry is a regex tried as a substring match. All masks are tried on the
     * lower-cased text first, and then all on the original. Example: masks "price.*,cost" on
     * "What's the PRICE?" stop at the first mask. A comma always splits masks, so a single mask
     * cannot contain one.
     */
    private fun matchesAnyInTexts(csvPatterns: String, textLower: String, textOriginal: String): Boolean {
        val patterns = csvPatterns.split(",")
        var b9 = false
        for (mask in patterns) {
            b9 = containsRegex(mask, textLower)
            if (b9) break
        }
        if (b9) return b9
        for (mask in patterns) {
            b9 = containsRegex(mask, textOriginal)
            if (b9) break
        }
        return b9
    }

    /**
     * Wraps each token in word boundaries, so "free,sale" matches "on sale now" but not
     * "salesman". Tokens go into the pattern unescaped, so regex metacharacters in a token act as
     * regex syntax.
     */
    private fun matchesWordList(csvWords: String, inputText: String): Boolean {
        val tokens = csvWords.split(",")
        var matched = false
        for (token in tokens) {
            val wordPattern = "(\\b$token\\b)"
            matched = containsRegex(wordPattern, inputText)
            if (matched) break
        }
        return matched
    }

    /**
     * When the rule asks for a report on its compare text, this queues a pinned report message
     * carrying the client's text on the contact. It is skipped when the client only repeated the
     * rule's incomingText or compareText, compared case-insensitively. The report is sent later by
     * fCheckArrayMessageForSend.
     */
    private fun addReviewMessage(mdAutoReply: AutoReplyRule2, mdContactInfo: AutoReplyRule) {
        if (mdAutoReply.needReportOnCompare) {
            var sCategoryMaindReply = mdAutoReply.incomingText ?: ""
            var sToClient = mdAutoReply.compareText ?: ""
            var sFromClient = mdContactInfo.getTextFromMessage() ?: ""
            var fEqual = sFromClient.equals(sToClient, ignoreCase = true)
            // отзыв не добавляется, если клиент просто повторил текст шаблона
            if (sFromClient.equals(sCategoryMaindReply, ignoreCase = true) or fEqual) {
                return
            }
            val idVarianMainReply = mdAutoReply.compareReplyId
            // The compare rule's variants are copied onto mdAutoReply in memory, before the
            // recipient check. They stay there even when no report is queued.
            var findResult = findReplyById(idVarianMainReply ?: "")
            if (findResult.first == 1) {
                mdAutoReply.variants = findResult.second?.variants
            }
            // Creates the list here so that a contact with no pending messages can receive the
            // report.
            if (mdContactInfo.messages == null) {
                AppLog.logger.info("TEST_REPORT", " - список сообщений null, создаем новый и добавляем - ")
                mdContactInfo.messages = RealmList()
            }
            AppLog.logger.info("TEST_REPORT", " - mdContactInfo.sIdCompanyTemp = ${mdContactInfo.getCompanyTemp()} - " +
                    "! mdContactInfo.sidCompanyMainLevel = ${mdContactInfo.mainLevelId} --- ")

            val msgLastReceivedFromChr = mdAutoReply.reportRecipients

            // With no report recipients nothing is queued. The lambda's return leaves
            // addReviewMessage itself.
            if (msgLastReceivedFromChr.isNullOrEmpty())
                AppLog.logger.info("TEST_REPORT", " - add new msg NOT NEED - список кому надо репорт пуст - ").also {
                    return
                }

            // No number is set here; fCheckArrayMessageForSend assigns one per report recipient
            // when it sends the message.
            val message2 = SmsMessage2().apply {
                isReport = true
                setOwner(SmsSender.getDefaultOwner())
                pinned = true
                messageType = MessagesUtil.MessageType.getTypeReport()
                delivered = false
                packName = mdContactInfo.packName
                // Without a Context, the literal Russian header is used instead of the resource
                // string.
                text = "\n" + (context?.getString(R.string.clien_has_write_otzyv) ?: "Клиент написал отзыв:") + "\n" + "------------" + "\n${mdContactInfo.getTextFromMessage()}"
                visible = true
                // Stores the compare rule's uuid in the error-message field, or "" when that rule
                // was not found.
                setErrorMessage(findResult.second?.uuid ?: "")
            }
            AppLog.logger.info("TEST_REPORT", " - add new msg  - ")
            mdContactInfo.messages?.add(message2)
        }
    }

    /**
     * Each comma-separated keyword is used as a regex in a case-insensitive substring match.
     * Example: "hello,hi" matches "Hi!". The loop stops at the first hit, and an empty text
     * matches only keywords that can match empty.
     */
    private fun matchesAnyKeyword(keywordsCsv: String, text: String): Boolean {
        val keywords = keywordsCsv.split(",")
        var matched = false
        for (kw in keywords) {
            matched = containsRegex(kw, text)
            if (matched) break
        }
        return matched
    }

    /**
     * Applies the rule's daily send limit and returns a code. 1 means send, either because no
     * limit is set, the tariff is inactive, or a send was counted. 2 means the limit is reached
     * and fNeedInsertReplies is true. 3 means the limit is reached and fNeedInsertReplies is
     * false. The counted send updates sentToday and lastSendTime on the rule object and saves it.
     */
    private fun applySendLimit(reply: AutoReplyRule2, fNeedInsertReplies: Boolean): Pair<Int, AutoReplyRule2> {
        val objFoo01 = reply.limit > 0
        var obj01 = 1

        if (objFoo01) {
            if (SendLimitChecker.isTariffActive()) {
                // Midnight today in the default time zone, because DateTime() with no arguments
                // uses that zone.
                val lTimeStartNewDay = DateTime().withTimeAtStartOfDay().millis
                val tfFoo001 = reply.lastSendTime < lTimeStartNewDay
                val tfFoo002 = reply.sentToday < reply.limit
                when {
                    // The new-day branch is checked first. Example: with limit 3, sentToday 3 and
                    // a last send yesterday, the counter restarts at 1 and the send is allowed.
                    // With the same numbers and a last send earlier today, neither branch applies,
                    // so the limit is reached.
                    tfFoo001 -> {
                        // начался новый день и нам автоматически разрешено отправлять по правилу автоотправки
                        reply.sentToday = 1
                        var currentTime = DateTime.now()
                        reply.lastSendTime = currentTime.millis
                    }
                    tfFoo002 -> {
                        // день один а лимит не исчерпан
                        var currentTime = DateTime.now()
                        reply.lastSendTime = currentTime.millis
                        reply.sentToday = 1 + reply.sentToday
                    }
                    else -> {
                        // лимит отправок исчерпан день с сегодня
                        obj01 = 0
                    }
                }

                // Neither Observable has a scheduler, so subscribing runs the Realm save on the
                // calling thread before this method returns. A failed save is only printed, and
                // the send is still allowed.
                if (obj01 == 1) reply.let { xxFoo ->
                    saveReplyWithLimit(xxFoo).subscribe({ }, { it.printStackTrace() })
                    return Pair(obj01, xxFoo)
                }
                else {
                    AppLog.logger.info(clTag, "- лимит отправки шаблона -")
                    // Both codes return the rule unchanged. The caller uses the code to pick which
                    // limit notice is queued.
                    if (fNeedInsertReplies) {
                        return Pair(2, reply)
                    } else return Pair(3, reply)
                }
            } else return Pair(obj01, reply)
        } else return Pair(obj01, reply)
    }

    /**
     * Applies the reply rule mdReplyLet to the contact's conversation state, after checking
     * mdReplyLet's daily limit. typeMessage selects the transition. objAction is the rule actually
     * answered with, for types 4 and 5. Returns the limit code (1, 2 or 3) and the same
     * mdContactInfo, mutated in place. A typeMessage outside 0, 1, 3, 4 and 5 changes nothing
     * beyond the reset of attempts.
     */
    fun applyReplyRule(mdContactInfo: AutoReplyRule, mdReplyLet: AutoReplyRule2, typeMessage: Int, objAction: AutoReplyRule2? = null): Pair<Int, AutoReplyRule> {
        // A rule in mode 5 takes code 3 on reaching its limit; every other mode takes code 2.
        val result = applySendLimit(mdReplyLet, (mdReplyLet.mode != 5))
        // Any accepted answer, even one that hits the limit, resets the wrong-answer counter used
        // by the handlers above.
        mdContactInfo.attempts = 0
        when (result.first) {
            1 -> {
                when (typeMessage) {
                    // Starting a menu: pending report messages are dropped before the new review
                    // message is added. This rule becomes both the previous level and the selected
                    // variant, and the start time is stamped.
                    0 -> {
                        if (!mdContactInfo.messages.isNullOrEmpty()) {
                            AppLog.logger.info("Test_Action_Multi", " - есть отчетные сообщения = ${mdContactInfo.messages?.size} - clear - ")
                            mdContactInfo.messages?.clear()
                        } else {
                            AppLog.logger.info("Test_Action_Multi", " - отчетных сообщений нет - ")
                        }
                        addReviewMessage(mdReplyLet, mdContactInfo)
                        mdContactInfo.setPreviousLevel(mdReplyLet.uuid)
                        mdContactInfo.setSelectedVariant(mdReplyLet.uuid)
                        mdContactInfo.setStartTime(DateTime.now().millis)
                        // answerIds is replaced by the ids of this rule's variants, so only those
                        // count as valid answers on the next message. The `!!` holds because the
                        // list is assigned on the line above.
                        mdContactInfo.answerIds = RealmList()
                        mdReplyLet.variants?.forEach { objMdReply -> mdContactInfo.answerIds!!.add(objMdReply.autoReplyId) }
                        if (mdContactInfo.otherReplyIds == null) {
                            mdContactInfo.otherReplyIds = RealmList()
                            mdContactInfo.otherReplyIds?.add(mdReplyLet.uuid)
                        } else mdContactInfo.otherReplyIds?.add(mdReplyLet.uuid)
                        mdReplyLet.limitSettings?.let { limitSettings -> mdContactInfo.limitSettings = limitSettings }
                    }
                    // Following a menu choice: the chosen rule becomes the next reply, and its
                    // outgoing text and priority are copied to the contact.
                    1 -> {
                        addReviewMessage(mdReplyLet, mdContactInfo)
                        mdContactInfo.state = mdReplyLet.priority
                        mdContactInfo.setLastCategory(mdContactInfo.categoryCode)
                        mdContactInfo.outgoingText = mdReplyLet.outgoingText
                        mdContactInfo.setNextReply(mdReplyLet)

                        // A rule with no variants and multiLevelAction 0 ends the menu and returns
                        // the contact to the main level. Otherwise the contact descends, with
                        // answerIds taken from the rule's variants. `and` evaluates both sides.
                        if (mdReplyLet.let { objMd -> objMd.variants.isNullOrEmpty() and (objMd.multiLevelAction == 0) }) {
                            // возврат на основной уровень
                            mdContactInfo.setCurrentLevelId(mdContactInfo.mainLevelId)
                            mdContactInfo.setPreviousLevel(null)
                            mdContactInfo.setSelectedVariant(null)
                            mdContactInfo.setSelectedMainId(null)
                            if (mdContactInfo.otherReplyIds != null) mdContactInfo.otherReplyIds = null
                        } else {
                            mdContactInfo.answerIds = RealmList()
                            mdReplyLet.variants?.forEach { objMdReply -> mdContactInfo.answerIds?.add(objMdReply.autoReplyId) }
                            // The currently selected id is stored as the selected main id before
                            // this rule becomes the selected variant.
                            mdContactInfo.setSelectedMainId(mdContactInfo.getSelectedId())
                            mdContactInfo.setSelectedVariant(mdReplyLet.uuid)
                            if (mdContactInfo.otherReplyIds == null) {
                                mdContactInfo.otherReplyIds = RealmList()
                                mdContactInfo.otherReplyIds?.add(mdReplyLet.uuid)
                            } else mdContactInfo.otherReplyIds?.add(mdReplyLet.uuid)
                        }

                        mdReplyLet.limitSettings?.let { limitSettings -> mdContactInfo.limitSettings = limitSettings }
                    }
                    // Resets the contact to the main level without queuing a reply. The copied
                    // limit settings are replaced by a fresh AutoReplyLimitSettings.
                    3 -> {
                        mdContactInfo.setCurrentLevelId(mdContactInfo.mainLevelId)
                        mdContactInfo.setPreviousLevel(null)
                        mdContactInfo.setSelectedVariant(null)
                        mdContactInfo.setSelectedMainId(null)
                        if (mdContactInfo.otherReplyIds != null) mdContactInfo.otherReplyIds?.clear().also { mdContactInfo.otherReplyIds = null }
                        mdContactInfo.limitSettings = AutoReplyLimitSettings()
                    }
                    // mdReplyLet is used only for the limit check, and objAction supplies the
                    // reply. With a null objAction only the counter reset and the limit check take
                    // effect. Unlike type 1, this branch does not append to otherReplyIds.
                    4 -> {
                        if (objAction != null) {
                            addReviewMessage(objAction, mdContactInfo)
                            mdContactInfo.state = objAction.priority
                            mdContactInfo.setLastCategory(mdContactInfo.categoryCode)
                            mdContactInfo.outgoingText = objAction.outgoingText
                            mdContactInfo.setNextReply(objAction)

                            if (objAction.let { objMd -> objMd.variants.isNullOrEmpty() and (objMd.multiLevelAction == 0) }) {
                                mdContactInfo.setCurrentLevelId(mdContactInfo.mainLevelId)
                                mdContactInfo.setPreviousLevel(null)
                                mdContactInfo.setSelectedVariant(null)
                                mdContactInfo.setSelectedMainId(null)
                                if (mdContactInfo.otherReplyIds != null) mdContactInfo.otherReplyIds = null
                            } else {
                                mdContactInfo.answerIds = RealmList()
                                objAction.variants?.forEach { objMdReply -> mdContactInfo.answerIds?.add(objMdReply.autoReplyId) }
                                mdContactInfo.setSelectedMainId(mdContactInfo.getSelectedId())
                                mdContactInfo.setSelectedVariant(objAction.uuid)
                            }

                            objAction.limitSettings?.let { limitSettings -> mdContactInfo.limitSettings = limitSettings }
                        }
                    }
                    // Unlike type 1, no review message is added. A null objAction gives state -1
                    // and a null next reply. It also returns the contact to the main level,
                    // because isNullOrEmpty is true for null variants.
                    5 -> {
                        mdContactInfo.state = objAction?.priority ?: -1
                        mdContactInfo.setLastCategory(mdContactInfo.categoryCode)
                        mdContactInfo.outgoingText = objAction?.outgoingText
                        mdContactInfo.setNextReply(objAction)

                        if (objAction?.variants.isNullOrEmpty()) {
                            mdContactInfo.setCurrentLevelId(mdContactInfo.mainLevelId)
                            mdContactInfo.setPreviousLevel(null)
                            mdContactInfo.setSelectedVariant(null)
                            mdContactInfo.setSelectedMainId(null)
                            if (mdContactInfo.otherReplyIds != null) mdContactInfo.otherReplyIds = null
                        } else {
                            mdContactInfo.answerIds = RealmList()
                            // The `!!` holds because non-empty variants imply a non-null
                            // objAction.
                            objAction!!.variants?.forEach { objMdReply -> mdContactInfo.answerIds?.add(objMdReply.autoReplyId) }
                            mdContactInfo.setSelectedMainId(mdContactInfo.getSelectedId())
                            mdContactInfo.setSelectedVariant(objAction.uuid)
                        }
                    }
                }
            }
            // Limit reached, code 2: builds a notice from limitSendOtherReplyText with the rule's
            // texts and the client's name and number. The notice is queued for every report
            // recipient of the rule.
            2 -> {
                val msgText = PrefHelper.instance.limitSendOtherReplyText
                // отправляем вместо ответов дежурный ответ о том что лимит исчерпан
                val msgSms = SmsMessage2()
                var sMsgText = msgText + ": \n\n" +
                        "Входящий текст:\n ${mdReplyLet.incomingText}" + "\n" +
                        "Исходящий текст:\n ${mdReplyLet.outgoingText}" + "\n\n" + "-----------------" + "\n" +
                        "Имя   написавшего клиента:\n ${mdContactInfo.name}" + "\n" +
                        "Номер написавшего клиента:\n ${mdContactInfo.number}" + "\n" +
                        "WhatsApp: wa.me/${mdContactInfo.number}" + "\n" + "--------------------"
                // With a Context, the localised format string replaces the text built above. The
                // client's number fills two of its arguments.
                context?.let { contextLet -> sMsgText = contextLet.getString(R.string.whatsapi_limit_for_client, msgText, mdReplyLet.incomingText, mdReplyLet.outgoingText, mdContactInfo.name, mdContactInfo.number, mdContactInfo.number) }
                msgSms.text = sMsgText

                // Example with recipients [A, B, C]: msgSms itself goes to A, and copies with
                // fresh uuids go to B and C. A null recipient list queues nothing.
                mdReplyLet.reportRecipients?.forEachIndexed { index, number ->

                    AppLog.logger.info("Test_UslSend_5", " - araNumber.forEachIndexed - number= $number - index = $index - ")

                    val newNumber = PrefixUtil.getInstance().normalizeNumber(number)
                    AppLog.logger.info("TAG_TEST_NUM_CHAT", " - create new message - newNumber = $newNumber - ")
                    // Each recipient needs its own object and uuid. fCheckArrayMessageForSend
                    // removes sent messages by uuid, and the number differs per recipient.
                    var usingMessage = if (index == 0) msgSms else MessagesUtil.getInstance().copyMessage(msgSms).apply {
                        uuid = UUID.randomUUID().toString()
                    }
                    usingMessage.number = newNumber
                    usingMessage.visible = true

                    if (mdContactInfo.messages == null) run {
                        mdContactInfo.messages = RealmList()
                        mdContactInfo.messages?.add(usingMessage)
                    }
                    else mdContactInfo.messages?.add(usingMessage)
                }

                // An empty textIfLimitReached clears the next reply. Otherwise a substitute rule
                // carrying that text is answered instead.
                val outgoingText = mdReplyLet.textIfLimitReached
                mdContactInfo.apply {
                    replyType = MultiReplyOptions.getModeLimitReached()
                    if (outgoingText.isNullOrEmpty()) setNextReply(null)
                    else {
                        val objReplyReplay1 = AutoReplyRule2().apply {
                            this.outgoingText = outgoingText
                            incomingText = mdReplyLet.incomingText
                        }
                        this.outgoingText = objReplyReplay1.outgoingText
                        // The ignore settings travel with the substitute only when the rule has
                        // ignoreReplies. Its uuid is then set to the original rule's uuid.
                        if (!mdReplyLet.ignoreReplies.isNullOrEmpty()) {
                            objReplyReplay1.apply {
                                uuid = mdReplyLet.uuid
                                ignoreReplyId = mdReplyLet.ignoreReplyId
                                ignoreReplies = mdReplyLet.ignoreReplies
                                ignorePeriod = mdReplyLet.ignorePeriod
                            }
                        }
                        setNextReply(objReplyReplay1)
                    }
                }
            }
            // Code 3 differs from code 2 in two ways: the notice uses limitSendReplyText, and the
            // contact always gets a substitute reply whose outgoing text is that same preference
            // text.
            3 -> {
                val msgText = PrefHelper.instance.limitSendReplyText
                // отправляем вместо ответов дежурный ответ о том что лимит исчерпан
                val msgSms = SmsMessage2()
                var sMsgText = msgText + ": \n\n" +
                        "Входящий текст:\n ${mdReplyLet.incomingText}" + "\n" +
                        "Исходящий текст:\n ${mdReplyLet.outgoingText}" + "\n\n" + "-----------------" + "\n" +
                        "Имя   написавшего клиента:\n ${mdContactInfo.name}" + "\n" +
                        "Номер написавшего клиента:\n ${mdContactInfo.number}" + "\n" +
                        "WhatsApp: wa.me/${mdContactInfo.number}" + "\n" + "--------------------"
                context?.let { contextLet -> sMsgText = contextLet.getString(R.string.whatsapi_limit_for_client, msgText, mdReplyLet.incomingText, mdReplyLet.outgoingText, mdContactInfo.name, mdContactInfo.number, mdContactInfo.number) }
                msgSms.text = sMsgText

                mdReplyLet.reportRecipients?.forEachIndexed { index, number ->

                    AppLog.logger.info("Test_UslSend_5", " - araNumber.forEachIndexed - number= $number - index = $index - ")

                    val newNumber = PrefixUtil.getInstance().normalizeNumber(number)
                    AppLog.logger.info("TAG_TEST_NUM_CHAT", " - create new message - newNumber = $newNumber - ")
                    var usingMessage = if (index == 0) msgSms else MessagesUtil.getInstance().copyMessage(msgSms).apply {
                        uuid = UUID.randomUUID().toString()
                    }
                    usingMessage.number = newNumber
                    usingMessage.visible = true

                    if (mdContactInfo.messages == null) run {
                        mdContactInfo.messages = RealmList()
                        mdContactInfo.messages?.add(usingMessage)
                    }
                    else mdContactInfo.messages?.add(usingMessage)
                }

                mdContactInfo.apply {
                    replyType = MultiReplyOptions.getModeLimitReached()
                    val objReplyReplay1 = AutoReplyRule2().apply {
                        outgoingText = msgText
                        incomingText = mdReplyLet.incomingText
                    }
                    this.outgoingText = objReplyReplay1.outgoingText
                    if (!mdReplyLet.ignoreReplies.isNullOrEmpty()) {
                        objReplyReplay1.apply {
                            uuid = mdReplyLet.uuid
                            ignoreReplyId = mdReplyLet.ignoreReplyId
                            ignoreReplies = mdReplyLet.ignoreReplies
                            ignorePeriod = mdReplyLet.ignorePeriod
                        }
                    }
                    setNextReply(objReplyReplay1)
                }
            }
        }
        // The code returned is the limit code, not typeMessage, so callers can tell whether a
        // reply was allowed.
        return Pair(result.first, mdContactInfo)
    }

    /**
     * If the contact has a recipient and a template id, this creates a review QR code for that
     * template. Once the QR code is stored on the matching rule, the contact's queued messages are
     * sent. Any exception thrown while building the chain is logged, and nothing is sent.
     */
    fun sendQrCode(mdContactInfo: AutoReplyRule, context: Context) {
        try {
            mdContactInfo.number
            val msgRecipient = mdContactInfo.getRecipient()
            // An empty recipient ends the call before any QR work starts.
            if (msgRecipient.isNullOrEmpty()) return
            mdContactInfo.template?.let { idTemplateQrCode ->
                QrCodeRepository(context).createReviewQrCode(idTemplateQrCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map {
                            // For a created QR code, buildQrReply is subscribed inside map on the
                            // main thread. Its Realm reads and writes have no scheduler, so they
                            // finish before map returns. fCheckArrayMessageForSend then runs in
                            // the success callback. If QR creation fails, the error is printed and
                            // nothing is sent.
                            Pair(it, if (it.mode == QrCodeRepository.statusCreated) buildQrReply(it)?.subscribe({ }, { e -> e.printStackTrace() })
                            else null)
                        }
                        .subscribe({ fCheckArrayMessageForSend(mdContactInfo, context) }, { it.printStackTrace() })
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AppLog.logger.info("Test_Action_Multi", " - ERROR = ${e.message} - ")
        }
    }

    /**
     * Looks up the rule whose tag is sTag and applies its pattern to message. Codes: -1 means no
     * rule has that tag, -2 means auto-reply is unavailable, 1 means send, and 2 means the rule's
     * daily limit is reached. The pair carries the applied pattern and message for codes 1 and 2,
     * and nulls otherwise. No scheduler is set, so the Realm query runs on the subscriber's
     * thread.
     */
    fun processTaggedMessage(sTag: String, message: SmsMessage2): Observable<Pair<Int, Pair<SmsPattern?, SmsMessage2?>>>? {
        return Observable.just(sTag.to(message)).flatMap { loadReplyByTag(it.first) }.map {
            var sendWorkRequest = Pair<Int, Pair<SmsPattern?, SmsMessage2?>>(-1, Pair(null, null))
            val mdTemplate = it.second

            if (mdTemplate != null) {
                if (SendLimitChecker.isAutoReplyAvailable()) {
                    val patternForCompany = PatternUtil.getInstance().createPatternForReply(mdTemplate)
                    val messagePair = MessagesUtil.getInstance().applyPattern(message, patternForCompany)

                    // A company rule marks the produced message as a company message and puts the
                    // rule's uuid in its subject.
                    if (mdTemplate.isCompany) {
                        messagePair.second.messageType = MessagesUtil.MessageType.getTypeCompany()
                        messagePair.second.setSubject(mdTemplate.uuid)
                    }

                    // проверка лимита шаблона
                    if (mdTemplate.limit > 0) {
                        val test_getState = SendLimitChecker.isTariffActive()
                        if (test_getState) {
                            val lTimeStartNewDay = DateTime().withTimeAtStartOfDay().millis
                            val tfFoo001 = mdTemplate.lastSendTime < lTimeStartNewDay
                            val tfFoo002 = mdTemplate.sentToday < mdTemplate.limit

                            var flag01 = false
                            when {
                                tfFoo001 -> {
                                    // начался новый день и нам автоматически разрешено отправлять
                                    mdTemplate.sentToday = 1
                                    var currentTime = DateTime.now()
                                    mdTemplate.lastSendTime = currentTime.millis
                                    flag01 = true
                                }
                                tfFoo002 -> {
                                    // день один а лимит не исчерпан
                                    var currentTime = DateTime.now()
                                    mdTemplate.lastSendTime = currentTime.millis
                                    mdTemplate.sentToday = 1 + mdTemplate.sentToday
                                    flag01 = true
                                }
                            }

                            if (flag01) {
                                saveReply(mdTemplate).subscribe({ }, { error -> error.printStackTrace() })
                                sendWorkRequest = Pair(1, messagePair)
                            } else {
                                AppLog.logger.info(getTag(), "- лимит отправки шаблона -")
                                sendWorkRequest = Pair(2, messagePair)
                            }
                        } else sendWorkRequest = Pair(1, messagePair)
                    } else sendWorkRequest = Pair(1, messagePair)
                } else {
                    sendWorkRequest = Pair(-2, Pair(null, null))
                }
            }
            sendWorkRequest
        }
    }

    /**
     * Reads availability once and caches it in the companion, where isFeatureAvailable and
     * isInitialized report it. Returns the value just read.
     */
    fun loadFeatureFlag(): Boolean {
        val stateSend = SendLimitChecker.isAutoReplyAvailable()
        fFeatureIsAvailable = stateSend
        fInitialized = true
        return stateSend
    }

    /**
     * Entry point for an incoming notification that has a reply action. It parses the
     * notification, stores context for the handlers, and routes ordinary messages to
     * AutoReplyRunner on the UI thread. A message starting with "@" rewrites a pattern's text, and
     * the new text is sent back as the inline reply. remoteInputs must contain at least one entry
     * for that path.
     */
    fun fsendAutoReplyIfNeed2(remoteInputs: Array<RemoteInput>, localBundle: Bundle, localIntent: Intent, pendingIntent: PendingIntent, context: Context, statusBarNotification: StatusBarNotification) {
        val msgReply = parseNotification(statusBarNotification, context)
        // null when parsing failed or the text is null. Such a message then takes the command
        // branch below, with no parts to parse.
        val flagCommand = msgReply?.textIncomingMsg?.startsWith("@")
        AppLog.logger.info(TestTags.getTagWhatsPush(), " - Пришло сообщение на васап - номер = ${msgReply?.numberAdress} - текст = ${msgReply?.textIncomingMsg} - ")

        // Set before any handler runs, because the handlers read resource strings through this
        // field.
        this.context = context

        if ((flagCommand == false) and (msgReply != null)) {
            context.runOnUiThread {
                // The parsed message is passed inside a Ref.ObjectRef holder, together with
                // everything needed to answer through the notification's RemoteInput.
                AutoReplyRunner(this@AutoReplyMsgUtils, Ref.ObjectRef<AutoReplyMessage?>().apply { element = msgReply }, this, statusBarNotification, remoteInputs, localBundle, localIntent, pendingIntent).invoke(this)
            }
        } else {
            if (SendLimitChecker.isTariffActive()) {
                // сообщение вида "@шаблон;новый текст" меняет текст шаблона
                val onlyNewText = msgReply?.textIncomingMsg?.split(";") ?: emptyList()
                // Example: "@price;\nNew text;more" splits into "@price", "\nNew text" and "more".
                // The pattern name is "price". The text becomes "New text" (a leading newline is
                // stripped from part 1) plus "; more", giving "New text; more".
                var msgTmpText = ""
                var msgMdPatternText = ""
                var partIndex = 0
                onlyNewText.forEach {

                    var msgOnlyTextNewForPattern = it
                    val fooob01_isComm = it.startsWith("@")
                    if (fooob01_isComm) {
                        msgMdPatternText = msgOnlyTextNewForPattern.removeRange(IntRange(0, 0)).toString()
                    } else {
                        if (partIndex == 1) {
                            if (msgOnlyTextNewForPattern.startsWith("\n")) msgOnlyTextNewForPattern = msgOnlyTextNewForPattern.removeRange(IntRange(0, 0)).toString()
                        } else if (partIndex > 1) {
                            msgOnlyTextNewForPattern = "; $msgOnlyTextNewForPattern"
                        }
                        msgTmpText += msgOnlyTextNewForPattern
                    }
                    partIndex++
                }

                AppLog.logger.info("TestEditPatternWh", " - Изменение для шаблона = $msgMdPatternText - номер = ${msgReply?.numberAdress} - новый текст = $msgTmpText")

                // When no pattern has that name, nothing is sent. The new text is set on the
                // emitted pattern object and then written into the RemoteInput result bundle.
                PatternUtil.getInstance().findPatternByName(msgMdPatternText)
                        ?.map { pattern -> pattern.apply { text = msgTmpText } }
                        ?.flatMap { pattern -> Observable.just(pattern.text ?: "") }
                        ?.subscribe({ sReplyText ->
                            localBundle.putCharSequence(remoteInputs[0].resultKey, sReplyText)
                            RemoteInput.addResultsToIntent(remoteInputs, localIntent, localBundle)
                            // Sending the PendingIntent with the filled intent delivers the text
                            // as the notification's inline reply.
                            pendingIntent.send(context, 0, localIntent)
                        }, { it.printStackTrace() })
            } else {
                // Without an active tariff the command is only logged.
                AppLog.logger.info("TestEditPatternWh", " - Обновление шаблона: Отсутствует тариф - номер = ${msgReply?.numberAdress} - ")
            }
        }
    }

    /**
     * Opens a Realm for the subscription and closes it after the emission is disposed.
     * copyFromRealm returns detached objects, so the list stays usable after the close. The code
     * is always 1, and an empty table gives an empty list.
     */
    fun loadAllReplies(): Observable<Pair<Int, List<AutoReplyRule2>>> {
        return Observable.using<Pair<Int, List<AutoReplyRule2>>, Realm>(
                { Realm.getDefaultInstance() },
                { realmInstance ->
                    Observable.just(Pair(1, realmInstance.copyFromRealm(realmInstance.where(AutoReplyRule2::class.java).findAll()) as List<AutoReplyRule2>))
                },
                {
                    it.close()
                })
    }

    /**
     * Builds the standard set of menu rules from a business card and saves them in order, each
     * step running only after the previous save has emitted. Nothing is saved until the returned
     * Observable is subscribed. A failed save stops the later steps.
     */
    fun createProfileReplies(profileDTOFix: BusinessCard, context: Context): Observable<Boolean>? {
        val dlReplySequenceUUID = mutableListOf<String?>()
        var idCompanyMainMenuRepl: String? = ""

        // dlReplySequenceUUID and idCompanyMainMenuRepl are filled by the earlier steps and read
        // by the last one, so the steps must keep this order.
        var observable = Observable.just(profileDTOFix)
                .flatMap {
                    AppLog.logger.info("CreateAutoReply", " - flatMap 1 - ")
                    val objAction = AutoReplyRule2().apply {
                        sendConditionType = 0
                        firstMsgType = 0
                        multiLevelAction = 0
                        incomingText = "0"
                        isActive = false
                        // Versions below API 22 get the _v4 variants of each generated string.
                        // Every step below makes the same choice.
                        outgoingText =
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) context.getString(R.string.autoreply_gen_callback_v4, profileDTOFix.company)
                                else context.getString(R.string.autoreply_gen_callback, profileDTOFix.company)
                    }
                    return@flatMap saveReply(objAction)
                }.flatMap {
                    AppLog.logger.info("CreateAutoReply", " - flatMap 2 - ")
                    // Only non-empty card fields are included, each followed by a space. With no
                    // optional fields the contacts line is empty.
                    val sTextContacts = "${if (!profileDTOFix.description.isNullOrEmpty()) "${context.getString(R.string.autoreply_gen_our_contacts_meneger)} ${profileDTOFix.description} " else ""}" +
                            "${if (!profileDTOFix.email.isNullOrEmpty()) "${context.getString(R.string.autoreply_gen_our_contacts_phone)} ${profileDTOFix.email} " else ""}" +
                            "${if (!profileDTOFix.site.isNullOrEmpty()) "${context.getString(R.string.autoreply_gen_our_contacts_site)} ${profileDTOFix.site} " else ""}" +
                            "${if (!profileDTOFix.url.isNullOrEmpty()) "${context.getString(R.string.autoreply_gen_our_onlinevi)} https://onlinecard.example/${profileDTOFix.url} " else ""}" +
                            "${if (!profileDTOFix.location.isNullOrEmpty()) "${context.getString(R.string.autoreply_gen_our_contacts_location)} ${profileDTOFix.location} " else ""}"

                    val objAction = AutoReplyRule2().apply {
                        incomingText = "6"
                        multiLevelAction = 1
                        outgoingText = "${context.getString(R.string.autoreply_gen_our_contacts)} \n${profileDTOFix.company} $sTextContacts" + if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) context.getString(R.string.autoreply_gen_see_menu_v4)
                        else context.getString(R.string.autoreply_gen_see_menu)
                        // The vCard is attached only when a generated vCard path is stored in
                        // preferences.
                        val lPathVcfCard = PrefHelper.instance.getString2(PrefHelper.Key.KEY_PATCH_FILE_VCF_GENERATED)
                        if (!lPathVcfCard.isNullOrEmpty()) {
                            isNeedSendVcard = true
                        }
                    }
                    return@flatMap saveReply(objAction)
                }.flatMap {
                    AppLog.logger.info("CreateAutoReply", " - flatMap 3 - ")
                    val objAction = AutoReplyRule2().apply {
                        incomingText = "7"
                        outgoingText = "${profileDTOFix.company} - ${profileDTOFix.name}. " + if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) context.getString(R.string.autoreply_gen_see_menu_v4)
                        else context.getString(R.string.autoreply_gen_see_menu)
                        multiLevelAction = 1
                    }
                    return@flatMap saveReply(objAction)
                }.flatMap {
                    AppLog.logger.info("CreateAutoReply", " - flatMap 4 - ")
                    val objAction = AutoReplyRule2().apply {
                        incomingText = "8"
                        outgoingText =
                                "${context.getString(R.string.autoreply_gen_callback_response)} " + if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) context.getString(R.string.autoreply_gen_see_menu_v4)
                                else context.getString(R.string.autoreply_gen_see_menu)
                        multiLevelAction = 1
                        isCallbackAction = true
                    }
                    return@flatMap saveReply(objAction)
                }.flatMap {
                    AppLog.logger.info("CreateAutoReply", " - flatMap feedback 1 - ")
                    val objAction = AutoReplyRule2().apply {
                        incomingText = "1"
                        outgoingText =
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) context.getString(R.string.autoreply_gen_feedback_1_v4)
                                else context.getString(R.string.autoreply_gen_feedback_1)
                        multiLevelAction = 1
                    }
                    // The uuids of the rules with texts "1" to "4" are collected in this order.
                    // The final step links back to them.
                    dlReplySequenceUUID.add(objAction.uuid)
                    return@flatMap saveReply(objAction)
                }.flatMap {
                    AppLog.logger.info("CreateAutoReply", " - flatMap feedback 2 - ")
                    val objAction = AutoReplyRule2().apply {
                        incomingText = "2"
                        outgoingText = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) context.getString(R.string.autoreply_gen_feedback_2_v4)
                        else context.getString(R.string.autoreply_gen_feedback_2)
                        multiLevelAction = 1
                    }
                    dlReplySequenceUUID.add(objAction.uuid)
                    return@flatMap saveReply(objAction)
                }.flatMap {
                    AppLog.logger.info("CreateAutoReply", " - flatMap feedback 3 - ")
                    val objAction = AutoReplyRule2().apply {
                        incomingText = "3"
                        outgoingText =
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) context.getString(R.string.autoreply_gen_feedback_3_v4)
                                else context.getString(R.string.autoreply_gen_feedback_3)
                        multiLevelAction = 1
                    }
                    dlReplySequenceUUID.add(objAction.uuid)
                    return@flatMap saveReply(objAction)
                }.flatMap {
                    AppLog.logger.info("CreateAutoReply", " - flatMap feedback 4 - ")
                    val objAction = AutoReplyRule2().apply {
                        incomingText = "4"
                        outgoingText = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) context.getString(R.string.autoreply_gen_feedback_4_v4)
                        else context.getString(R.string.autoreply_gen_feedback_4)
                        multiLevelAction = 1
                    }
                    dlReplySequenceUUID.add(objAction.uuid)
                    return@flatMap saveReply(objAction)
                }.flatMap {
                    val objAction = AutoReplyRule2().apply {
                        incomingText = "5"
                        ignorePeriod = 4
                        outgoingText = context.getString(R.string.autoreply_gen_feedback_5_5)
                        multiLevelAction = 0
                    }
                    // This first "5" rule's uuid becomes the ignoreReplyId of the second "5" rule.
                    idCompanyMainMenuRepl = objAction.uuid
                    return@flatMap saveReply(objAction)
                }.flatMap {
                    AppLog.logger.info("CreateAutoReply", " - flatMap feedback 5 - ")
                    val objAction = AutoReplyRule2().apply {
                        incomingText = "5"
                        val sFeedbackText =
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) context.getString(R.string.autoreply_gen_feedback_5_v4)
                                else context.getString(R.string.autoreply_gen_feedback_5)
                        // ссылки на ответы-оценки 1..4
                        dlReplySequenceUUID.forEach {
                            val alRefer = AutoReplyRef()
                            alRefer.apply {
                                autoReplyId = it
                            }
                            // Creates ignoreReplies on the first reference and appends after that,
                            // giving one AutoReplyRef per collected uuid, four in total.
                            ignoreReplies?.let { replies -> replies.add(alRefer) } ?: run {
                                ignoreReplies = RealmList(alRefer)
                            }
                        }
                        ignorePeriod = 4
                        outgoingText = sFeedbackText
                        multiLevelAction = 1
                        // The `!!` holds because the variable starts as "" and the previous step
                        // assigns it. ignoreReplyId is set only when that id is non-empty.
                        if (idCompanyMainMenuRepl!!.isNotEmpty()) ignoreReplyId = idCompanyMainMenuRepl
                    }
                    return@flatMap saveReply(objAction)
                }
        return observable
    }

    /**
     * Reads the companion-wide slot set by setCurrentReply.
     */
    fun getCurrentReply(): AutoReplyRule2? {
        return currentReply
    }

    /**
     * Copies a generated QR code's recipient, sender and prefix into the qrFileName, qrFilePath
     * and qrUrl fields of the rule whose id is the template's subject, then saves the rule. Emits
     * false when no rule has that id.
     */
    fun buildQrReply(qrCodeGenerationData: AutoReplyTemplate): Observable<Boolean>? {
        val idQrRew = qrCodeGenerationData.subject ?: ""

        return loadReplyById(idQrRew).flatMap {

            return@flatMap if (it.first == 1) {
                val mdReplyPairIntAut = it.second
                mdReplyPairIntAut?.qrFileName = qrCodeGenerationData.recipient
                mdReplyPairIntAut?.qrFilePath = qrCodeGenerationData.sender
                mdReplyPairIntAut?.qrUrl = qrCodeGenerationData.prefix
                // The `!!` holds because code 1 only comes with a found copy.
                saveReply(mdReplyPairIntAut!!)
            } else {
                Observable.just(false)
            }
        }
    }

    /**
     * Opens and closes a Realm on each emission, and emits true when at least one rule is stored.
     */
    fun observeTemplateAvailable(): Observable<Boolean>? {
        return Observable.just(1).map {
            Realm.getDefaultInstance().use { realmInstance -> realmInstance.where(AutoReplyRule2::class.java).count() > 0 }
        }
    }

    /**
     * Matches on the stored field "sAuthorNumber". The code is always 1, with an empty list when
     * nothing matches.
     */
    fun loadRepliesByAuthor(sAuthor: String): Observable<Pair<Int, List<AutoReplyRule2>>> {
        return Observable.using<Pair<Int, List<AutoReplyRule2>>, Realm>(
                { Realm.getDefaultInstance() },
                { realmInstance ->
                    Observable.just(Pair(1, realmInstance.copyFromRealm(realmInstance.where(AutoReplyRule2::class.java).equalTo("sAuthorNumber", sAuthor).findAll()) as List<AutoReplyRule2>))
                },
                {
                    it.close()
                })
    }

    /**
     * Emits (1, detached copy) for the rule whose "id" equals sId, or (0, null) when there is
     * none. The Realm is closed after the subscription ends.
     */
    fun loadReplyById(sId: String): Observable<Pair<Int, AutoReplyRule2?>> {
        return Observable.using<Pair<Int, AutoReplyRule2?>, Realm>(
                { Realm.getDefaultInstance() },
                { realmInstance ->
                    val found = realmInstance.where(AutoReplyRule2::class.java).equalTo("id", sId).findFirst()
                    Observable.just(if (found != null) Pair(1, realmInstance.copyFromRealm(found)) else Pair(0, null))
                },
                {
                    it.close()
                })
    }

    /**
     * The synchronous form of loadReplyById: it queries on the calling thread and closes the Realm
     * before returning. The menu handlers above call it directly.
     */
    fun findReplyById(sId: String): Pair<Int, AutoReplyRule2?> {
        val popularoList = Realm.getDefaultInstance().use { realmInstance ->
            realmInstance.where(AutoReplyRule2::class.java).run {
                equalTo("id", sId)
                val resultContainers: AutoReplyRule2? = findFirst()
                var listTemp: AutoReplyRule2? = null
                if (resultContainers != null) listTemp = realmInstance.copyFromRealm(resultContainers)
                listTemp
            }
        }
        return if (popularoList != null) Pair(1, popularoList) else Pair(0, null)
    }

    /**
     * Returns every rule whose "sAuthorReplyId" equals the given id, detached and wrapped with
     * code 1.
     */
    fun loadOtherReplies(sIdOtherReply: String): Observable<Pair<Int, List<AutoReplyRule2>>> {
        return Observable.using<Pair<Int, List<AutoReplyRule2>>, Realm>(
                { Realm.getDefaultInstance() },
                { realmInstance ->
                    Observable.just(Pair(1, realmInstance.copyFromRealm(realmInstance.where(AutoReplyRule2::class.java).equalTo("sAuthorReplyId", sIdOtherReply).findAll()) as List<AutoReplyRule2>))
                },
                {
                    it.close()
                })
    }

    /**
     * Queries by the "sTagName" field on the subscriber's thread, returning (1, copy) or (0,
     * null). processTaggedMessage relies on the 0 case to produce its -1 result.
     */
    fun loadReplyByTag(sTagName: String): Observable<Pair<Int, AutoReplyRule2?>> {
        return Observable.just(1).map {
            Realm.getDefaultInstance().use { realmInstance ->
                val found = realmInstance.where(AutoReplyRule2::class.java).equalTo("sTagName", sTagName).findFirst()
                if (found != null) Pair(1, realmInstance.copyFromRealm(found)) else Pair(0, null)
            }
        }.doOnNext { it }
    }

    /**
     * Behaves like loadReplyById, but opens the Realm inside map, so it is closed before the value
     * is emitted.
     */
    fun loadReplyObservable(sId: String): Observable<Pair<Int, AutoReplyRule2?>> {
        return Observable.just(sId).map { id ->
            Realm.getDefaultInstance().use { realmInstance ->
                val found = realmInstance.where(AutoReplyRule2::class.java).equalTo("id", id).findFirst()
                if (found != null) Pair(1, realmInstance.copyFromRealm(found)) else Pair(0, null)
            }
        }
    }

    /**
     * The list alone, without the status code of loadAllReplies. getList and getTagNames build on
     * it.
     */
    fun loadAllRepliesList(): Observable<List<AutoReplyRule2>> {
        return Observable.using<List<AutoReplyRule2>, Realm>(
                { Realm.getDefaultInstance() },
                { realmInstance -> Observable.just(realmInstance.copyFromRealm(realmInstance.where(AutoReplyRule2::class.java).findAll()) as List<AutoReplyRule2>) },
                { it.close() })
    }

    fun loadAllRepliesAsync(): Observable<List<AutoReplyRule2>> {
        return Observable.using<List<AutoReplyRule2>, Realm>(
                { Realm.getDefaultInstance() },
                { realmInstance -> Observable.just(realmInstance.copyFromRealm(realmInstance.where(AutoReplyRule2::class.java).findAll()) as List<AutoReplyRule2>) },
                { it.close() })
    }

    /**
     * Collects the report recipients of every rule into one list. Duplicates are kept and rules
     * without recipients add nothing. Example: [A, B] and [B] give [A, B, B].
     */
    fun loadAllPhones(): Observable<List<String>> {
        return Observable.just(1).map {
            Realm.getDefaultInstance().use { realmInstance -> realmInstance.copyFromRealm(realmInstance.where(AutoReplyRule2::class.java).findAll()) }
        }.map { list ->
            list.flatMap { it.reportRecipients ?: emptyList<String>() }
        }.map {
            it.toMutableList()
        }
    }

    /**
     * Reads a posted notification into an AutoReplyMessage: the sender's name and number, the
     * text, and whether the chat is a group. Returns null when reading fails, when the number ends
     * up empty or "null", or when the sender is an unknown non-contact and sending to unknown
     * senders is turned off.
     */
    @SuppressLint("SimpleDateFormat")
    fun parseNotification(statusBarNotification: StatusBarNotification, context: Context): AutoReplyMessage? {
        lateinit var msgReply: AutoReplyMessage
        val extras = statusBarNotification.notification.extras
        var fNumberEmpty = false
        var fNumberNull: Boolean

        try {
            msgReply = AutoReplyMessage()

            val packTime = statusBarNotification.postTime
            val dateTime = DateTime(packTime).withZone(DateTimeZone.getDefault())

            val dateFormat1 = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL)
            dateFormat1.timeZone = TimeZone.getDefault()
            dateFormat1.timeZone = TimeZone.getDefault()

            val dateFormat3 = try {
                SimpleDateFormat("HH:mm:ss dd/MM/yy")
            } catch (e: ParseException) {
                e.printStackTrace()
                null
            }

            val allReceived = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
            val guessedNumber = extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            // toString() on a missing extra gives the four-letter text "null". The final check
            // below rejects that value as a number.
            var nameAdress = extras?.getString(Notification.EXTRA_SELF_DISPLAY_NAME).toString()
            val maybeTextMessage = extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
            val maybeNumberAdress = statusBarNotification.tag

            if (!maybeNumberAdress.isNullOrEmpty())
                nameAdress = maybeNumberAdress.split("@").component1()

            // The display name prefers the notification title; the number starts as the
            // tag-derived value.
            msgReply.nameAdress = allReceived ?: nameAdress
            msgReply.numberAdress = nameAdress
            // Both values come from EXTRA_TEXT. When that extra is missing, textIncomingMsg ends
            // up null.
            if (maybeTextMessage.isEmpty()) msgReply.textIncomingMsg = guessedNumber else msgReply.textIncomingMsg = maybeTextMessage
            msgReply.textOutMsg = "- test = " + DateTime.now().millis
            msgReply.timeCreate = DateTime.now().millis
            msgReply.fromPackName = statusBarNotification.packageName

            AppLog.logger.info(clTag, " ------ from_pack_name = ${msgReply.fromPackName} - msgReply.textIncomingMsg = ${msgReply.textIncomingMsg} - ")
            // shortcutId exists only from API 26; on older versions only the tag can mark a group.
            val shortcutId: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) statusBarNotification.notification.shortcutId ?: "" else ""
            val flagGroup: Boolean = if (!statusBarNotification.tag.isNullOrEmpty()) statusBarNotification.tag.endsWith("@g.us") else false
            // групповой чат определяется по тегу или по shortcutId
            val flagGroup_001: Boolean = if (flagGroup) flagGroup else shortcutId.endsWith("@g.us")
            AppLog.logger.info(clTag, " - ГРУППА чат = $flagGroup_001 - ")
            msgReply.isCompany = flagGroup_001

            if (!flagGroup_001) {
                val sAddress = statusBarNotification.tag ?: ""
                // Accepts 4 to 23 digits, "@", and three dot-separated lowercase labels of 1 to 10
                // letters each. A matching tag already carries the number. Otherwise a matching
                // shortcutId supplies it.
                val regexGroupId = "^[0-9]{4,23}@[a-z]{1,10}\\.[a-z]{1,10}\\.[a-z]{1,10}$".toRegex()
                var validGroupId = regexGroupId.matches(sAddress)
                if (!validGroupId && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) regexGroupId.matches(shortcutId) else false)) {
                    msgReply.numberAdress = shortcutId.split("@").component1()
                    validGroupId = true
                }
                // With neither tag nor shortcut matching, the number is taken from the title. If
                // the title looks like a phone number, it is cleaned. Otherwise the title is
                // looked up as a contact name.
                if (!validGroupId && allReceived != null) {
                    val regexTemplateNumber = "^(?!\\+.*\\(.*\\).*\\-\\-.*\$)(?!\\+.*\\(.*\\).*\\-\$)(([0-9]{0,13})?(\\+[0-9]{1,3})?( [0-9]{2,5})?( [0-9]{2,5})?( [0-9]{2,4})?( [0-9]{2})?(\\([0-9]{1,3})?(\\)[0-9]{1})?([-0-9]{0,8})?([0-9]{0,1})?)\$".toRegex()
                    if (regexTemplateNumber.matches(allReceived!!)) {
                        msgReply.numberAdress = PrefixUtil.getInstance().cleanNumber(allReceived)
                    } else {
                        // заголовок не похож на номер - ищем его среди контактов
                        val objFooo001 = ContactVcfHelper(context)
                        val result: Pair<Int, Pair<String, String>> = objFooo001.findContactByName(allReceived)
                        // Codes from findContactByName: -3 and -2 mark an unknown sender, and -1
                        // marks the chat as a company. All three keep the title as the address.
                        // Code 1 gives a matched contact's name and normalised number.
                        when (result.first) {
                            -3 -> {
                                msgReply.isKnownContact = false
                                msgReply.numberAdress = allReceived
                                // With the preference off, an unknown sender with code -3 gets no
                                // auto-reply. The preference defaults to true.
                                if (!PrefHelper.instance.getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_STATE_SEND_CONTACTS)) {
                                    return null
                                }
                            }
                            -2 -> {
                                msgReply.isKnownContact = false
                                msgReply.numberAdress = allReceived
                            }
                            -1 -> {
                                msgReply.isCompany = true
                                msgReply.numberAdress = allReceived
                            }
                            1 -> {
                                msgReply.fromGroup = true
                                msgReply.nameAdress = result.second.second
                                msgReply.numberAdress = PrefixUtil.getInstance().normalizeNumber(result.second.first)
                            }
                        }
                    }
                    AppLog.logger.info(clTag, " - ЭТО НЕ ГРУППА возможно косяк с номером = $flagGroup_001 - ")
                }
            }
            msgReply.numberAdress?.length
            AppLog.logger.info("AutoReplyTestDuble", " - return msgReply - msgReply.numberAdress = ${msgReply.numberAdress} - msgReply.textOutMsg = ${msgReply.textOutMsg} - msgReply.textIncomingMsg = ${msgReply.textIncomingMsg} - ")

            // Both checks are made here but acted on only after the try block, so that the
            // optional log entry below is still written.
            if (msgReply.numberAdress.isNullOrEmpty()) fNumberEmpty = true
            fNumberNull = msgReply.numberAdress == "null"

            try {
                // The log entry is written only when logging is enabled in preferences. A failure
                // here is reported without rejecting the message.
                if (PrefHelper.instance.getBoolean(PrefHelper.Key.PREF_KEY_NEED_LOGGER)) {
                    val msgEvent = LogEntry().apply {
                        setSortOrder(MessagesUtil.MessageType.getTypeAutoReply())

                        val chbtEndsWithPrense = (msgReply.nameAdress ?: "").endsWith(" WhatsApp_Card", ignoreCase = true)
                        val sTmpResCommnet = "Пришло сообщение \n" +
                                "      ${msgReply.textIncomingMsg}" +
                                "\n это контакт = ${msgReply.isKnownContact}" +
                                "\n это контакт для отправки файла = $chbtEndsWithPrense" +
                                "\n это группа = ${msgReply.isCompany}" +
                                "\n номер = ${msgReply.numberAdress}" +
                                "\n имя = ${msgReply.nameAdress}"
                        setComment(sTmpResCommnet)
                        uuid = msgReply.textIncomingMsg ?: "Empty"
                    }
                    Logger.getInstance().addLog(msgEvent)
                }
            } catch (e: Exception) {
                CrashReporter.report(clTag, e)
                e.printStackTrace()
            }
        } catch (e: Exception) {
            // Any failure while reading the notification is reported, and the notification is
            // skipped.
            CrashReporter.report(clTag + "getTextAutoMsg", e)
            e.printStackTrace()
            return null
        }

        if (fNumberEmpty or fNumberNull) return null

        return msgReply
    }

    /**
     * Upserts the rule by primary key (copyToRealmOrUpdate) and emits true. A rule without mdFiles
     * is flagged isSeparateFile before saving. No scheduler is set, so the write runs on the
     * subscriber's thread.
     */
    fun saveReply(autoMsg: AutoReplyRule2): Observable<Boolean> {
        if (!autoMsg.hasMdFiles()) autoMsg.isSeparateFile = true
        return Observable.just(1).map {
            Realm.getDefaultInstance().use { realmInstance ->
                realmInstance.executeTransaction { realm -> realm.copyToRealmOrUpdate(autoMsg) }
            }
            true
        }
    }

    /**
     * Same write as saveReply, but it emits the saved rule together with true. applySendLimit uses
     * this to persist the updated counters.
     */
    fun saveReplyWithLimit(autoMsg: AutoReplyRule2): Observable<Pair<Boolean, AutoReplyRule2>> {
        if (!autoMsg.hasMdFiles()) autoMsg.isSeparateFile = true
        return Observable.using<Pair<Boolean, AutoReplyRule2>, Realm>(
                { Realm.getDefaultInstance() },
                { realmInstance ->
                    realmInstance.executeTransaction { realm -> realm.copyToRealmOrUpdate(autoMsg) }
                    Observable.just(Pair(true, autoMsg))
                },
                { it.close() })
    }

    /**
     * Upserts the whole list in one transaction, so either all rules are written or none are.
     * Emits (1, true).
     */
    fun saveMtb(mtbReply: List<AutoReplyRule2>): Observable<Pair<Int, Boolean>> {
        return Observable.just(mtbReply).map {
            Realm.getDefaultInstance().use { realmInstance ->
                realmInstance.executeTransaction { realm -> realm.copyToRealmOrUpdate(mtbReply) }
            }
            Pair(1, true)
        }
    }

    /**
     * A null instruments list throws at call time, before any Observable exists. zip emits once,
     * after the rules are saved, pairing the save result with the template.
     */
    fun saveQrCodeData(qrCodeData: AutoReplyTemplate): Observable<Pair<Int, Pair<Boolean, AutoReplyTemplate>>> {
        val listNeedsAdded = qrCodeData.instruments ?: throw NullPointerException()
        val auto01 = saveMtb(listNeedsAdded)
        val auto02 = Observable.just(qrCodeData)
        return Observable.zip(auto01, auto02, BiFunction<Pair<Int, Boolean>, AutoReplyTemplate, Pair<Int, Pair<Boolean, AutoReplyTemplate>>> { saveResult, qrCodeGenData ->
            Pair(saveResult.first, Pair(saveResult.second, qrCodeGenData))
        })
    }

    /**
     * Stores the rule in the companion-wide slot that getCurrentReply and getMdForEditMsg read.
     */
    fun setCurrentReply(reply: AutoReplyRule2?) {
        currentReply = reply
    }

    fun clearCurrentReply() {
        currentReply = null
    }

    /**
     * Upserts like saveReply, but leaves isSeparateFile untouched.
     */
    fun updateReply(autoMsg: AutoReplyRule2): Observable<Boolean> {
        return Observable.just(autoMsg).map {
            Realm.getDefaultInstance().use { realmInstance ->
                realmInstance.executeTransaction { realm -> realm.copyToRealmOrUpdate(autoMsg) }
            }
        }.map { true }
    }

    /**
     * Deletes every stored rule in one transaction when subscribed.
     */
    fun clearAllReplies(): Observable<Boolean> {
        return Observable.just("all").map {
            Realm.getDefaultInstance().use { realmInstance ->
                realmInstance.executeTransaction { realm -> realm.delete(AutoReplyRule2::class.java) }
            }
        }.map { true }
    }

    /**
     * The public functions from here to autoReplyDataObservable only forward to the methods above,
     * with the same results and threading.
     */
    fun sendPendingMessages(mdContactInfo: AutoReplyRule, context: Context) = fCheckArrayMessageForSend(mdContactInfo, context)

    fun handleReply(mdContactInfo: AutoReplyRule) = dispatchReply(mdContactInfo)

    fun checkSendLimit(reply: AutoReplyRule2, fNeedInsertReplies: Boolean): Pair<Int, AutoReplyRule2> = applySendLimit(reply, fNeedInsertReplies)

    fun getMdForEditMsg(): AutoReplyRule2? = getCurrentReply()

    fun saveAutoReply(reply: AutoReplyRule2): Observable<Boolean> = saveReply(reply)

    fun saveReplyList(replies: List<AutoReplyRule2>): Observable<Pair<Int, Boolean>> = saveMtb(replies)

    fun findRule(sId: String): Observable<Pair<Int, AutoReplyRule2?>> = loadReplyById(sId)

    fun loadReplies(): Observable<Pair<Int, List<AutoReplyRule2>>> = loadAllReplies()

    fun autoReplyDataObservable(): Observable<Pair<Int, List<AutoReplyRule2>>> = loadAllReplies()

    /**
     * The replies that answer the contact's new message, best (highest priority) first; the best
     * becomes the contact's repTemp. A welcome (type 0) answers the first message, again after
     * repeatDays days; a special rule (type 3) its regex masks; types 1, 4, 5 the exact text;
     * others the keywords of incomingText. Inactive replies, excluded words and company-only
     * replies outside their company are skipped.
     */
    fun matchReplies(mdContactInfo: AutoReplyRule, replies: List<AutoReplyRule2>): Pair<AutoReplyRule, List<AutoReplyRule2>> {
        val text = mdContactInfo.newIncomingText ?: ""
        val textLower = text.lowercase()
        // && short-circuits, so a reply is dropped at the first failing check. isTemplateBlocked
        // returning true means the reply may be used. An invalid regex or keyword in any active
        // rule throws out of this filter.
        val matched = replies.filter { reply ->
            reply.isActive && isTemplateBlocked(reply, mdContactInfo) &&
                    (reply.excludedWords.isNullOrEmpty() || !matchesWordList(reply.excludedWords!!, text)) &&
                    when (reply.sendConditionType) {
                        // Example: with repeatDays 7 and the last welcome sent 10 days ago, now
                        // minus 7 days is later than welcomeTime, so the welcome matches again. A
                        // welcomeTime of 0 means no welcome has been sent yet.
                        0 -> mdContactInfo.welcomeTime == 0L || DateTime.now().minusDays(reply.repeatDays).millis > mdContactInfo.welcomeTime
                        3 -> !reply.regex.isNullOrEmpty() && matchesAnyInTexts(reply.regex!!, textLower, text)
                        // Surrounding spaces are trimmed on both sides, and case is ignored. A
                        // rule with a null incomingText never matches here.
                        1, 4, 5 -> text.trim().equals(reply.incomingText?.trim(), ignoreCase = true)
                        else -> matchesKeywords(reply.incomingText, textLower, text)
                    }
        }.sortedByDescending { it.priority }
        // repTemp becomes null when no reply matched. Among equal priorities the order of the
        // input list is kept, because sortedByDescending is stable.
        mdContactInfo.repTemp = matched.firstOrNull()
        return Pair(mdContactInfo, matched)
    }

    /**
     * Blocks the calling thread until the Realm read completes.
     */
    fun getList(): List<AutoReplyRule2> = loadAllRepliesList().blockingFirst()

    /**
     * Each stored rule adds its tagName to the list.
     */
    fun getTagNames(): Observable<List<String>> = loadAllRepliesList().map { list -> list.map { it.tagName } }

    // удаление правила
    fun prepareAutoReply(reply: AutoReplyRule2): Observable<Boolean> =
        Observable.just(reply).map(UpdateAutoReplyFunction(reply)).map(UnitToTrueMapper)

    /**
     * Forwards to prepareAutoReply and returns the same unsubscribed Observable.
     */
    fun deleteRule(reply: AutoReplyRule2): Observable<Boolean> = prepareAutoReply(reply)

    // новые сутки лимитов: дневные счётчики отправок правил обнуляются
    fun resetCounters() {
        // Sets sentToday to 0 on every stored rule in one transaction, on the calling thread.
        // lastSendTime is left as it is.
        Realm.getDefaultInstance().use { realmInstance ->
            realmInstance.executeTransaction { realm -> realm.where(AutoReplyRule2::class.java).findAll().forEach { it.sentToday = 0 } }
        }
    }

    /**
     * Sends each completed message queued on the contact, then removes the sent ones. Messages not
     * yet completed stay queued for a later call. Any exception stops the pass and is only logged.
     */
    fun fCheckArrayMessageForSend(mdContactInfo: AutoReplyRule, context: Context) {
        try {
            AppLog.logger.info("Test_Action_Multi", " - массив сообщений = ${mdContactInfo.messages?.size} - ")
            val listIdToDelete = mutableListOf<String?>()
            mdContactInfo.messages?.forEach { msgMabySend ->
                if (msgMabySend.isCompleted) {
                    val lReplayTemp = mdContactInfo.getAutoReply()

                    // When the contact's current auto reply has no report recipients, a copy of
                    // the message is sent to the message's own number.
                    if (lReplayTemp?.reportRecipients.isNullOrEmpty()) {
                        val msgToSendWhatsApp = MessagesUtil.getInstance().copyMessage(msgMabySend)
                        SendMessengerUtils(context).sendWithMode(msgToSendWhatsApp, SendMessengerUtils.typeMedia)
                        AppLog.logger.info("Test_Action_Multi", " - сообщение msgMabySend.chbtBCompleted 1 = ${msgMabySend.isCompleted} - text = ${msgMabySend.text} - ")
                        listIdToDelete.add(msgMabySend.uuid)
                    } else {
                        lReplayTemp?.reportRecipients?.forEachIndexed { index, sNumbers ->
                            AppLog.logger.info("Test_Action_Multi", " - forEachIndexed  - index = $index - sNumbers = ${sNumbers}")
                            // The first recipient gets the queued message itself, with its number
                            // overwritten. The other recipients get copies with fresh uuids.
                            // Example: recipients [A, B] send the original to A and a copy to B.
                            if (index == 0) {
                                AppLog.logger.info("Test_Action_Multi", " - отправка отчета - index = $index - msgMabySend.number = ${msgMabySend.number} - ")
                                msgMabySend.number = sNumbers
                                val sendMessengerUtils = SendMessengerUtils(context)
                                sendMessengerUtils.sendWithMode(msgMabySend, SendMessengerUtils.typeMedia)
                            } else {
                                val newMsg = MessagesUtil.getInstance().copyMessage(msgMabySend)
                                newMsg.apply {
                                    uuid = UUID.randomUUID().toString()
                                    number = sNumbers
                                }
                                AppLog.logger.info("Test_Action_Multi", " - отправка отчета 2 - index = $index - newMsg.number = ${newMsg.number} - ")
                                val sendMessengerUtils = SendMessengerUtils(context)
                                sendMessengerUtils.sendWithMode(newMsg, SendMessengerUtils.typeMedia)
                            }
                        }

                        AppLog.logger.info("Test_Action_Multi", " - сообщение msgMabySend.chbtBCompleted 1 = ${msgMabySend.isCompleted} - text = ${msgMabySend.text} - ")
                        listIdToDelete.add(msgMabySend.uuid)
                    }
                } else {
                    AppLog.logger.info("Test_Action_Multi", " - сообщение msgMabySend.chbtBCompleted 2 = ${msgMabySend.isCompleted} - text = ${msgMabySend.text} - ")
                }
            }
            AppLog.logger.info("Test_Action_Multi", " - к удалию  = ${listIdToDelete.size} id сообщений - из - всего = ${mdContactInfo.messages?.size}")
            // Ids are collected during the loop and removed afterwards, so the list is not changed
            // while it is being iterated. Only the queued message's own uuid is removed; copies
            // were never queued.
            mdContactInfo.messages?.removeAll { msgMabySend ->
                listIdToDelete.contains(msgMabySend.uuid)
            }
            AppLog.logger.info("Test_Action_Multi", " - массив сообщений 2 = ${mdContactInfo.messages?.size} - ")
        } catch (e: Exception) {
            e.printStackTrace()
            AppLog.logger.info("Test_Action_Multi", " - ERROR = ${e.message} - ")
        }
    }
}
