/*
 * Builds, converts, stores and counts SmsMessage2 records for the app's sending pipeline, reached
 * through one shared instance. Messages come from a call, a journal entry, an integration id or an
 * auto-reply rule. Most of the builders zip a fresh message with a pattern from PatternUtil and
 * copy the pattern's text, file and flag values into it. toWorkData and fromWorkData turn a
 * message into WorkManager Data and back, so their two key lists must stay in step. Each Realm
 * helper opens the default instance, closes it through use, and copies results out before that
 * close; the daily counters bound their queries by local midnights.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import androidx.work.Data
import com.google.gson.Gson
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.AttachedFile
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallLogPosition
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.WorkManagerKey
import com.syvarix.syvarix.service.WorkManagerKey.*
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import io.reactivex.Observable
import io.realm.Realm
import org.jetbrains.anko.longToast
import org.joda.time.DateTime

/**
 * Holds no state of its own: every method works only on its arguments, Realm, PrefHelper and the
 * other helpers it calls, so the single instance only gives callers one object to reach them
 * through.
 */
class MessagesUtil {

    companion object {
        /**
         * Log tag used by the client checks, the save path and the load helpers.
         */
        val TAG = "MessagesUtil"

        /**
         * The first read of instance runs this lazy block, which initialises SingletonHolder and
         * with it the one MessagesUtil. Every later read returns that same object.
         */
        private val instanceHolder: Lazy<MessagesUtil> = lazy { SingletonHolder.util }
        val instance: MessagesUtil
            get() = instanceHolder.value

        // Call forms used across the app: each is the instance itself.
        @get:JvmName("instanceLazyValue") val instanceLazy get() = instance
        @get:JvmName("utilValue") val util get() = instance
        @JvmName("getInstanceFun") fun getInstance() = instance
        fun getInstanceLazy() = instance
        fun getUtil() = instance
    }

    /** Types some callers read under these names (see MessageType). */
    object MessageTypes {
        /** Integration (amo) messages: MessageType.pattern, as WorkManagerOneSignalRec sets them. */
        val MESSAGE_TYPE_OUTBOX get() = MessageType.pattern
    }

    /**
     * These numbers are written to a message's simIndex (incoming, pattern and autoReply by the
     * builders here), and toWorkData carries that field as KEY_MSG_ITYPE_MESSAGE. Values 0 to 10
     * are all taken, so a new kind needs an unused number.
     */
    class MessageType {
        companion object {
            /**
             * planned, 0, is the value behind default, defaultValue, Default and defaultSimIndex.
             * It is also what fromWorkData gives a message whose Data has no type key.
             */
            val planned: Int = 0
            val none: Int = 1
            val pattern: Int = 2
            val other: Int = 3
            val push: Int = 4
            val incoming: Int = 5
            val journal: Int = 6
            val manual: Int = 7
            val autoReply: Int = 8
            val messenger: Int = 9
            val call: Int = 10

            // Call forms used across the app (HistoryAdapter names 0 "Default", 2 "Integration").
            val accessor get() = this
            @get:JvmName("defaultValue") val default get() = planned
            val defaultValue get() = planned
            val Default get() = planned
            @get:JvmName("defaultSimIndexValue") val defaultSimIndex get() = planned
            fun defaultSimIndex() = planned
            val typeMax get() = pattern
            /** Company rules get autoReply (buildMessageFromAutoReply). */
            fun getTypeAutoReply() = autoReply
            fun getTypeCompany() = autoReply
            fun getTypeReport() = messenger
        }
    }


    /**
     * Object initialisation is lazy, so the instance is created on the first read of
     * instanceHolder and not when the class loads.
     */
    private object SingletonHolder {
        val util = MessagesUtil()
    }

    /**
     * Writes the pattern's text, file location, file name, separate-file flag, vCard flag,
     * attached files and altJson into the message in place. It returns the same pattern and
     * message as a pair, so the integration path can use it directly as the payload of its status
     * pair. The zip steps in matchPatternForCall and createMessageFromJournal copy the same seven
     * fields; a change to the mapping belongs in all three places.
     */
    fun applyPatternToMessage(message: SmsMessage2, pattern: SmsPattern): Pair<SmsPattern?, SmsMessage2> {
        message.category = pattern.text
        message.subject = pattern.fileLocation
        message.pendingText = pattern.fileName
        message.enabled = pattern.fileSeparate
        message.muted = pattern.needSendVCard
        message.mdFiles = pattern.mdFileList
        message.contactName = pattern.altJson


        AppLog.info(
            "WorkManagerForSms",
            " после нового - Obs ZipWith Msg - создания сообщений - it.number = ${message.tag}"
        )
        return Pair(pattern, message)
    }

    /**
     * Decides whether a caller is new. It loads every stored message whose "number" field equals
     * the call's number and keeps those whose timestamp plus smsReplyPeriod days falls after
     * today's midnight. With a period of 3, a message from two days ago at noon reaches tomorrow's
     * noon and makes the caller not new. One from four days ago at noon ends yesterday at noon and
     * does not count. With no recent message the result is true and nothing else happens.
     */
    fun isNewClientNotified(
        call: CallLogItem,
        context: Context?,
        callToPush: Boolean
    ): Boolean {
        val smsReplyPeriod = PrefHelper.instance.smsReplyPeriod
        Realm.getDefaultInstance().use { realm ->
            val dbRequest = realm.where(SmsMessage2::class.java)
            dbRequest.equalTo("number", call.number)
            val result = dbRequest.findAll()
            val clientMessages: MutableCollection<SmsMessage2> = ArrayList()
            for (message in result) {
                // The window is counted from each message's own timestamp. It is compared with
                // today's midnight rather than the current time, so a window that ends at any
                // moment today still counts as recent.
                val pastDate = DateTime(message.timestamp).plusDays(smsReplyPeriod)
                val pastMills = pastDate.millis
                val currentMills = DateTime().withTimeAtStartOfDay().millis

                if (pastMills > currentMills) {
                    clientMessages.add(message)
                }
            }
            AppLog.info(
                TAG,
                "Client ${call.number}, period $smsReplyPeriod, is new = ${(clientMessages.size == 0)} "
            )
            val isNewClient = clientMessages.size == 0
            // The toast needs all three: a recent message, help toasts enabled in PrefHelper, and
            // callToPush set by the caller.
            if (clientMessages.size != 0 && PrefHelper.instance.isHelpToastEnabled && callToPush) {
                // Background callers may pass a null context. Then no toast is shown, and the
                // event text below falls back to an empty string.
                context?.let {
                    val text = context.resources.getString(R.string.error_send_new_client, call.contactName)
                    context.longToast(text)
                }

            }
            // The event is logged under the call's id whenever a recent message exists, whatever
            // the toast settings are.
            if (clientMessages.size != 0) {
                EventLogger
                    .instance
                    .logEvent(
                        call.callId,
                        EventLogger.statusNone,
                        context?.resources?.getString(R.string.event_error_send_new_client) ?: ""
                    )
            }
            return isNewClient
        }

    }

    /**
     * Runs the same recent-message check as isNewClientNotified and adds a missed-call rule. A
     * call of type 3 returns true while isNoLimitMissed is off, and in that case no toast is shown
     * and no event is logged. callToPush defaults to true, so checkCallForSending, which passes
     * only the call and the context, can show the toast.
     */
    fun isNewClientLogged(
        call: CallLogItem,
        context: Context?,
        callToPush: Boolean = true
    ): Boolean {
        val smsReplyPeriod = PrefHelper.instance.smsReplyPeriod
        Realm.getDefaultInstance().use { realm ->
            val dbRequest = realm.where(SmsMessage2::class.java)
            dbRequest.equalTo("number", call.number)
            val result = dbRequest.findAll()
            val clientMessages: MutableCollection<SmsMessage2> = ArrayList()
            for (message in result) {
                val pastDate = DateTime(message.timestamp).plusDays(smsReplyPeriod)
                val pastMills = pastDate.millis
                val currentMills = DateTime().withTimeAtStartOfDay().millis

                if (pastMills > currentMills) {
                    clientMessages.add(message)
                }
            }
            AppLog.info(
                TAG,
                "Client ${call.number}, period $smsReplyPeriod, is new = ${(clientMessages.size == 0)} "
            )
            // a missed call counts as a new client unless the missed-call limit is disabled
            val isNewClientAddedMissed = call.type == 3 && !PrefHelper.instance.isNoLimitMissed
            // The query and the log line run before this return. The log's "is new" value reflects
            // only recent messages, not this rule.
            if(isNewClientAddedMissed){
                return true
            }

            else{
                val isNewClient = clientMessages.size == 0
                if (clientMessages.size != 0 && PrefHelper.instance.isHelpToastEnabled && callToPush) {
                    context?.let {
                        val text = context.resources.getString(R.string.error_send_new_client, call.contactName)
                        context.longToast(text)
                    }
                }
                if (clientMessages.size != 0) {
                    EventLogger
                        .instance
                        .logEvent(
                            call.callId,
                            EventLogger.statusNone,
                            context?.resources?.getString(R.string.event_error_send_new_client) ?: ""
                        )
                }
                return isNewClient
            }

        }

    }

    /**
     * Variant that, among the recent messages, keeps only those whose readReceipt is false.
     * Messages built by createMessageForIntegration, which sets readReceipt to true, therefore
     * never make a client old here. The missed-call rule is checked after the log line and before
     * the toast. No event is logged on this path.
     */
    fun isNewClientForSending(
        call: CallLogItem,
        context: Context?,
        callToPush: Boolean = true
    ): Boolean {
        val smsReplyPeriod = PrefHelper.instance.smsReplyPeriod
        Realm.getDefaultInstance().use { realm ->
            val dbRequest = realm.where(SmsMessage2::class.java)
            dbRequest.equalTo("number", call.number)
            val result = dbRequest.findAll()
            val clientMessagesWrapper: MutableCollection<SmsMessage2> = ArrayList()
            for (message in result) {
                val pastDate = DateTime(message.timestamp).plusDays(smsReplyPeriod)
                val pastMills = pastDate.millis
                val currentMills = DateTime().withTimeAtStartOfDay().millis

                if (pastMills > currentMills) {
                    clientMessagesWrapper.add(message)
                }
            }
            val clientMessages: MutableCollection<SmsMessage2> = ArrayList()
            // Second pass over the time-filtered list. A client stays new when every recent
            // message has readReceipt set.
            for (message in clientMessagesWrapper) {

                if (!message.readReceipt) {
                    clientMessages.add(message)
                }
            }

            AppLog.info(
                TAG,
                "Client ${call.number}, period $smsReplyPeriod, is new = ${(clientMessages.size == 0)} "
            )
            val isNewClient = clientMessages.size == 0

            if (call.type == 3 && !PrefHelper.instance.isNoLimitMissed) {
                return true
            }

            if (clientMessages.size != 0 && PrefHelper.instance.isHelpToastEnabled && callToPush) {
                context?.let {
                    val text = context.resources.getString(
                        R.string.error_send_new_client,
                        call.contactName
                    )
                    context.longToast(text)
                }

            }
            return isNewClient
        }

    }

    /**
     * Returns a cold Observable: nothing is written until it is subscribed. The write then runs on
     * the thread the subscription runs on, inside one Realm transaction, with copyToRealmOrUpdate,
     * which replaces a stored record that has the same primary key.
     */
    fun saveMessage(message: SmsMessage2?): Observable<Boolean> {
        // getLocalInstanceCount reports how many Realm instances the current thread holds open for
        // this configuration. Logging it before and after the write helps spot instances left
        // unclosed. The !! throws if Realm has no default configuration yet.
        val sCount = Realm.getLocalInstanceCount(Realm.getDefaultConfiguration()!!)
        val b2 = (Realm.getLocalInstanceCount(Realm.getDefaultConfiguration()!!) == 0)
        AppLog.debug(
            "WorkManagerResendMsngrOpenMessage",
            " - saveMessage 1 - sCount = $sCount - b2 = $b2 - ")

        AppLog.info(
            "WorkManagerResendMsngrOpenMessage",
            " - Сохранение сообщения - icountSend = ${message?.priority} - message.id = ${message?.uuid} - "
        )

        return Observable.just(message)
            .doOnNext {
                if (it == null) {
                    AppLog.error(TAG, "Null message for save")
                }
            }
            .map { msg: SmsMessage2? ->
                Realm.getDefaultInstance().use { realm ->

                    realm.executeTransaction{ realm ->

                        realm.copyToRealmOrUpdate(message)

                        }
                }

                val sCount1 = Realm.getLocalInstanceCount(Realm.getDefaultConfiguration()!!)
                val b21 = (Realm.getLocalInstanceCount(Realm.getDefaultConfiguration()!!) == 0)
                AppLog.debug(
                    "WorkManagerResendMsngrOpenMessage",
                    " - saveMessage map - sCount = $sCount1 - b2 = $b21 - "
                )

                // true is emitted only after the transaction commits. If the block throws,
                // executeTransaction cancels the transaction and rethrows, so the subscriber gets
                // onError instead.
                true
            }
    }

    /**
     * Writes the message when subscribed, inside flatMap, with insertOrUpdate. insertOrUpdate
     * stores the record without creating a managed object. A null message makes message!! throw
     * inside the stream, so the subscriber receives an error and not false.
     */
    fun saveMessageAsync(message: SmsMessage2?): Observable<Boolean> {
        AppLog.info(
            "WorkManagerResendMsngrOpenMessage",
            " - Сохранение сообщения - icountSend = ${message?.priority} - message.id = ${message?.uuid} - "
        )

        return Observable.just("Go")
            .flatMap { Argg ->
                val sCountFL1 = Realm.getLocalInstanceCount(Realm.getDefaultConfiguration()!!)
                val b2FL1 = (Realm.getLocalInstanceCount(Realm.getDefaultConfiguration()!!) == 0)
                AppLog.debug(
                    "WorkManagerResendMsngrOpenMessage",
                    " - saveMessageClose 4 - sCountFL1 = $sCountFL1 - b2FL1 = $b2FL1 - "
                )

                // Observable.using opens an instance for the inner stream and hands it to the
                // disposer once that stream ends or is disposed. The transaction itself runs
                // synchronously in the factory, before true is emitted.
                Observable.using(
                    { Realm.getDefaultInstance() },
                    { realm: Realm ->

                        realm.use {
                            realm.executeTransaction{sync_realm ->
                                sync_realm.insertOrUpdate(message!!)
                            }
                        }

                        Observable.just(true)
                    },
                    { realm: Realm ->
                        realm.close()
                    }
                )
            }
            .map {
                it
            }
    }

    /**
     * Builds a message for a call and pairs it with the call's list position. The map fills the
     * number, name, call id, SIM and call type. zipWith then combines it with the pattern
     * PatternUtil finds for that type and position, copying the same fields applyPatternToMessage
     * copies. zipWith emits only as many items as the shorter source, so a pattern stream that
     * completes empty produces no pair.
     */
    fun matchPatternForCall(wrapper: CallLogPosition): Observable<Pair<Int, SmsMessage2>> {
        return Observable.just(wrapper)
            .map {
                val msg = SmsMessage2()
                msg.title = it.call.contactName
                msg.tag = it.call.number
                // group starts equal to the number. toWorkData sends it as KEY_MSG_NUMBER_EDIT,
                // separately from the number itself under KEY_MSG_NUMBER.
                msg.group = msg.tag
                msg.locale = it.call.callId
                msg.extra = it.call.fromSim
                // subId carries the call type. toWorkData sends it as KEY_MSG_CALL_TYPE, and
                // fromWorkData falls back to -5 when that key is absent.
                msg.subId = it.call.type

                return@map msg
            }
            .zipWith(
                PatternUtil.instance.getPatternForCall(wrapper.call.type, wrapper.position)
            ) { message: SmsMessage2, pattern: SmsPattern ->
                message.category = pattern.text
                message.subject = pattern.fileLocation
                message.pendingText = pattern.fileName
                message.enabled = pattern.fileSeparate
                message.muted = pattern.needSendVCard
                message.mdFiles = pattern.mdFileList
                message.contactName = pattern.altJson

                return@zipWith Pair(wrapper.position, message)
            }
    }

    /**
     * Turns a journal entry into a message of type incoming. The entry's message becomes the
     * title, the sender becomes the number and group, the phone number goes to locale, the SIM
     * name to extra and spanSize to subId. spanSize, together with type (which defaults to the SMS
     * pattern type), also selects the journal pattern. The zip copies the same pattern fields as
     * applyPatternToMessage and emits only the message.
     */
    fun createMessageFromJournal(
        journalItem: JournalCallEntry,
        type: Int = PatternUtil.PatternType.smsType
    ): Observable<SmsMessage2> {
        return Observable.just(journalItem)
            .map {
                val msg = SmsMessage2()
                msg.title = it.message
                msg.tag = it.sender
                msg.group = msg.tag
                msg.locale = it.phoneNumber
                msg.extra = it.simName
                msg.subId = it.spanSize
                // MessageType.incoming is 5.
                msg.simIndex = MessageType.incoming

                AppLog.info(
                    "WorkManagerForSms",
                    " после нового - Obs Just Msg - создания сообщений - it.number = ${it.sender}"
                )
                return@map msg
            }
            .zipWith(
                PatternUtil.instance.getPatternForJournal(journalItem.spanSize, type)
            ) { message: SmsMessage2, pattern: SmsPattern ->
                message.category = pattern.text
                message.subject = pattern.fileLocation

                message.pendingText = pattern.fileName
                message.enabled = pattern.fileSeparate
                message.muted = pattern.needSendVCard
                message.mdFiles = pattern.mdFileList

                message.contactName = pattern.altJson

                AppLog.info(
                    "WorkManagerForSms",
                    " после нового - Obs ZipWith Msg - создания сообщений - it.number = ${message.tag}"
                )
                return@zipWith message
            }
    }

    /**
     * Emits a status together with the pattern and message for an integration push. Status 1 means
     * the pattern was applied. Status 2 means the pattern's daily limit stopped it, and the
     * message carries no pattern text. Status -1 (no pattern) is never emitted: flatMap replaces
     * it with whatever AutoReplyMsgUtils.processTaggedMessage emits for the same integration id.
     * The push id is used as both uuid and sequenceTag.
     */
    fun createMessageForIntegration(
        sIdIntegration: String,
        sNumber: String,
        sPushId: String
    ): Observable<Pair<Int, Pair<SmsPattern?, SmsMessage2?>>> {
        return Observable.just(sIdIntegration)
            .map {
                val msg = SmsMessage2()
                msg.uuid = sPushId
                msg.sequenceTag = sPushId
                msg.title = sNumber
                msg.tag = sNumber
                msg.group = msg.tag

                // toWorkData sends synced as KEY_MSG_FROM_PUSHNEW and visible as
                // KEY_MSG_FROM_PUSH. readReceipt set to true keeps this message out of
                // isNewClientForSending's count.
                msg.synced = true
                msg.visible = true
                msg.readReceipt = true
                // MessageType.pattern, 2, which MessageTypes.MESSAGE_TYPE_OUTBOX also returns.
                msg.simIndex = MessageType.pattern

                AppLog.info(
                    "IntegrationUtilsSend",
                    " после нового - Obs Just Msg - создания сообщений - it.number = "
                )
                return@map msg
            }
            .zipWith(
                PatternUtil.instance.getPatternForIntegration(sIdIntegration)
            ) { message: SmsMessage2, pairStatusAndPattern: Pair<Int, SmsPattern?> ->
                val pattern = pairStatusAndPattern.second
                if (pattern == null) {
                    Pair(-1, Pair(null, message))
                } else {
                    // A positive limit is a cap per day. Zero or less means no cap, and the
                    // pattern is applied directly.
                    if (pattern.limit > 0) {
                        // When special mode is not allowed, the limit is neither checked nor
                        // counted, and the pattern is applied.
                        if (!SendLimitChecker.isSpecialModeAllowed()) {
                            return@zipWith Pair(1, applyPatternToMessage(message, pattern))
                        } else {
                            // Daily counting, for example with limit 3. If lastTimeSent is from
                            // yesterday, the count resets to 1 and the send is allowed. Later the
                            // same day, todaySent 2 is below 3, so it is allowed and becomes 3.
                            // The next request sees 3, is refused and gets status 2.
                            var isPatternAllowned = false
                            val dateReady = DateTime()
                            val lastSendDate = dateReady.withTimeAtStartOfDay()
                            var isNewDayCome = true
                            // Any send since today's local midnight means the day has not changed.
                            if (pattern.lastTimeSent >= lastSendDate.millis) {
                                isNewDayCome = false
                            }
                            // True while todaySent is still below the limit. It is read only on
                            // the same-day branch, because a new day resets the count.
                            val isRightNumberSendInDayReached = pattern.todaySent < pattern.limit
                            if (isNewDayCome) {
                                pattern.todaySent = 1
                                pattern.lastTimeSent = DateTime.now().millis
                                isPatternAllowned = true
                            } else {
                                if (isRightNumberSendInDayReached) {
                                    pattern.lastTimeSent = DateTime.now().millis
                                    pattern.todaySent = pattern.todaySent + 1
                                    isPatternAllowned = true
                                }

                            }
                            if (isPatternAllowned) {
                                // The status-1 pair is returned right after subscribe and does not
                                // depend on how the save ends. A save error is only printed and
                                // logged.
                                PatternUtil.instance.savePattern(pattern)
                                    .subscribe(
                                        {
                                            AppLog.info(TAG, "- save upd send pattern count -")
                                        },
                                        { throwable ->
                                            throwable.printStackTrace()
                                            AppLog.info(
                                                TAG,
                                                "- Error save upd send pattern count: ${throwable.message}-"
                                            )
                                        }
                                    )
                                return@zipWith Pair(1, applyPatternToMessage(message, pattern))
                            } else {
                                AppLog.info(
                                    TAG,
                                    "- лимит отправки шаблона -"
                                )
                                // Refused by the limit: the pattern is returned alongside the
                                // message, and the message is left without the pattern's fields.
                                return@zipWith Pair(2, Pair(pattern, message))
                            }
                        }
                    } else {
                        return@zipWith Pair(1, applyPatternToMessage(message, pattern))
                    }
                }
            }
            .flatMap {
                // A null Observable from processTaggedMessage makes the !! throw inside flatMap,
                // which ends the stream with an error.
                if (it.first == -1) {
                    AutoReplyMsgUtils
                        .instance
                        .processTaggedMessage(sIdIntegration, it.second.second)!!
                } else {
                    return@flatMap Observable.just(it)
                }
            }
    }

    /**
     * Copies the listed fields into a new SmsMessage2 built by the constructor, so the copy can be
     * changed without a Realm transaction. Fields missing from this list, such as readReceipt,
     * keep the defaults of a new instance.
     */
    fun copyMessage(message: SmsMessage2): SmsMessage2 {
        val msg = SmsMessage2()
        msg.uuid = message.uuid
        msg.tag = message.tag
        msg.group = message.group
        msg.title = message.title
        msg.category = message.category
        msg.locale = message.locale
        msg.extra = message.extra
        msg.visible = message.visible
        msg.synced = message.synced
        msg.timestamp = message.timestamp
        msg.subject = message.subject
        msg.delivered  = message.delivered
        msg.deliveryInfo  = message.deliveryInfo
        msg.pendingText = message.pendingText
        msg.remoteId = message.remoteId
        msg.lastError = message.lastError
        msg.archived = message.archived
        msg.read = message.read
        msg.blocked = message.blocked
        msg.subId = message.subId
        msg.sequenceTag = message.sequenceTag
        msg.enabled = message.enabled
        msg.notify = message.notify
        msg.muted = message.muted
        msg.important = message.important
        msg.starred = message.starred
        msg.deleted = message.deleted
        msg.spam = message.spam
        msg.attempts = message.attempts
        msg.sent = message.sent
        msg.simIndex = message.simIndex
        msg.flagged = message.flagged
        msg.locked = message.locked
        msg.body = message.body
        msg.mdFiles = message.mdFiles
        msg.jsonMdFile = message.jsonMdFile
        msg.contactName = message.contactName
        msg.priority = message.priority
        return msg
    }

    /**
     * Flattens a message into WorkManager Data under the WorkManagerKey names. fromWorkData reads
     * the same keys back, so each field added here needs a matching read there. Attached files
     * travel as JSON: an existing jsonMdFile is sent as it is, otherwise mdFiles is serialised
     * with Gson, and an empty string means no files. WorkManager caps the total size of Data, so
     * very long texts or file lists can make build() throw.
     */
    fun toWorkData(message: SmsMessage2): Data {
        val jsonArrayMdFiles =  if (message.jsonMdFile.isNullOrEmpty()) (if (message.mdFiles.isNullOrEmpty()) ""
        else Gson().toJson(message.mdFiles))
        else  message.jsonMdFile

        return Data.Builder()
            .putString(KEY_MSG_NUMBER.name, message.tag)
            .putString(KEY_MSG_NUMBER_EDIT.name, message.group)
            .putString(KEY_MSG_NAME.name, message.title)
            .putString(KEY_MSG_TEXT.name, message.category)
            .putString(KEY_MSG_ID.name, message.uuid)
            .putString(KEY_MSG_CALLID.name, message.locale)
            .putString(KEY_MSG_FROMSIM.name, message.extra)
            .putBoolean(KEY_MSG_FROM_PUSH.name, message.visible)
            .putBoolean(KEY_MSG_FROM_PUSHNEW.name, message.synced)
            .putLong(KEY_MSG_CREATED.name, message.timestamp)
            .putString(KEY_MSG_FILE_PATCH.name, message.subject)

            .putString(KEY_MSG_FILE_NAME.name, message.pendingText)
            .putString(KEY_MSG_MESSENGER_NAME.name, message.remoteId)
            .putString(KEY_MSG_MESSENGER_PACK_NAME.name, message.lastError)
            .putBoolean(KEY_NEED_SEND_SMS_IFNOTMSNGR.name, message.delivered)
            .putBoolean(KEY_NEED_TEXT_UPD.name, message.archived)
            .putBoolean(KEY_SEND_MSNGR_PREOPENED.name, message.read)
            .putBoolean(KEY_MSG_B_FROM_PLANNER.name, message.blocked)
            .putInt(KEY_MSG_CALL_TYPE.name, message.subId)
            .putString(KEY_MSG_FROM_PUSH_ID.name, message.sequenceTag)
            .putString(KEY_MSG_SID_PREBIOS_MSG.name, message.deliveryInfo)

            .putBoolean(KEY_MSG_B_FILE_SEPARATE.name, message.enabled)
            .putBoolean(KEY_MSG_B_NEED_PREOPEN.name, message.notify)
            .putBoolean(KEY_MSG_B_NEED_SEND_VCARD.name, message.muted)
            .putBoolean(KEY_MSG_B_NEED_CLICK_BACK.name, message.important)
            .putBoolean(KEY_MSG_B_NEED_SAVE.name, message.starred)
            .putInt(KEY_MSG_ITYPE_FROM_PUSH.name, message.attempts)
            .putBoolean(KEY_MSG_B_HAVE_WHTP.name, message.deleted)
            .putBoolean(KEY_MSG_B_HAVE_VBR.name, message.spam)
            .putBoolean(KEY_MSG_B_NEED_SEND_EPMTYTEXT.name, message.sent)
            .putInt(KEY_MSG_ITYPE_MESSAGE.name, message.simIndex)
            .putString(KEY_MSG_SID_COMPANY_REPLY.name, message.contactName)
            .putInt(KEY_MSG_ICOUNT_SEND.name, message.priority)
            .putBoolean(KEY_MSG_B_FROM_RESEND_OPEN_LAST.name, message.locked)
            .putBoolean(KEY_MSG_B_FROM_RESEND_OPEN.name, message.flagged)
            .putString(KEY_MSG_SDESCRIPTION.name, message.body)
            .putString(KEY_MSG_JSON_ARRAY_MD_FILE.name, jsonArrayMdFiles)
            .build()
    }

    /**
     * Rebuilds a message from Data. Missing strings become empty, except deliveryInfo and
     * jsonMdFile, which stay null. Missing numbers fall back to -5 for the call type and attempts,
     * and to 0 for priority and the message type. notify, deleted and spam default to true and the
     * other booleans to false, so Data not written by toWorkData comes back with those three set.
     */
    fun fromWorkData(inputData: Data): SmsMessage2 {
        val message = SmsMessage2()
        message.uuid = inputData.getString(WorkManagerKey.KEY_MSG_ID.name) ?: ""
        message.tag = inputData.getString(KEY_MSG_NUMBER.name) ?: ""
        message.group = inputData.getString(KEY_MSG_NUMBER_EDIT.name) ?: ""
        message.title = inputData.getString(KEY_MSG_NAME.name) ?: ""
        message.category = inputData.getString(KEY_MSG_TEXT.name) ?: ""
        message.locale = inputData.getString(KEY_MSG_CALLID.name) ?: ""
        message.extra = inputData.getString(KEY_MSG_FROMSIM.name) ?: ""
        message.visible = inputData.getBoolean(KEY_MSG_FROM_PUSH.name, false)
        message.synced = inputData.getBoolean(KEY_MSG_FROM_PUSHNEW.name, false)
        message.timestamp = inputData.getLong(KEY_MSG_CREATED.name, 0L)

        message.subject = inputData.getString(KEY_MSG_FILE_PATCH.name) ?: ""
        message.pendingText = inputData.getString(KEY_MSG_FILE_NAME.name) ?: ""
        message.remoteId = inputData.getString(KEY_MSG_MESSENGER_NAME.name) ?: ""
        message.lastError = inputData.getString(KEY_MSG_MESSENGER_PACK_NAME.name) ?: ""
        message.delivered = inputData.getBoolean(KEY_NEED_SEND_SMS_IFNOTMSNGR.name, false)
        message.read = inputData.getBoolean(KEY_SEND_MSNGR_PREOPENED.name,false)
        message.archived = inputData.getBoolean(KEY_NEED_TEXT_UPD.name, false)
        message.blocked = inputData.getBoolean(KEY_MSG_B_FROM_PLANNER.name, false)
        message.subId = inputData.getInt(KEY_MSG_CALL_TYPE.name, -5)
        message.sequenceTag = inputData.getString(KEY_MSG_FROM_PUSH_ID.name) ?: ""

        message.enabled = inputData.getBoolean(KEY_MSG_B_FILE_SEPARATE.name, false)
        message.deliveryInfo = inputData.getString(KEY_MSG_SID_PREBIOS_MSG.name)

        message.notify = inputData.getBoolean(KEY_MSG_B_NEED_PREOPEN.name, true)
        message.muted = inputData.getBoolean(KEY_MSG_B_NEED_SEND_VCARD.name, false)
        message.important = inputData.getBoolean(KEY_MSG_B_NEED_CLICK_BACK.name, false)
        message.starred = inputData.getBoolean(KEY_MSG_B_NEED_SAVE.name, false)
        message.attempts = inputData.getInt(KEY_MSG_ITYPE_FROM_PUSH.name, -5)
        message.deleted = inputData.getBoolean(KEY_MSG_B_HAVE_WHTP.name, true)
        message.spam = inputData.getBoolean(KEY_MSG_B_HAVE_VBR.name, true)
        message.sent = inputData.getBoolean(KEY_MSG_B_NEED_SEND_EPMTYTEXT.name, false)
        message.simIndex = inputData.getInt(KEY_MSG_ITYPE_MESSAGE.name, 0)
        message.contactName = inputData.getString(KEY_MSG_SID_COMPANY_REPLY.name) ?: ""
        message.priority  = inputData.getInt(KEY_MSG_ICOUNT_SEND.name, 0)
        message.locked  = inputData.getBoolean(KEY_MSG_B_FROM_RESEND_OPEN_LAST.name, false)
        message.flagged  = inputData.getBoolean(KEY_MSG_B_FROM_RESEND_OPEN.name, false)
        message.body  = inputData.getString(KEY_MSG_SDESCRIPTION.name) ?: ""

        message.jsonMdFile = inputData.getString(KEY_MSG_JSON_ARRAY_MD_FILE.name)
        // An empty string, which toWorkData writes when there are no files, skips parsing.
        // Otherwise the JSON array is parsed into AttachedFile objects and added through
        // addMdFiles. Malformed JSON makes Gson throw to the caller.
        message.jsonMdFile?.let {
            if (it.isNotEmpty()){
                val list =  Gson().fromJson(it, Array<AttachedFile>::class.java)
                message.addMdFiles(list)
            }
        }
        return message
    }

    /**
     * Counts stored messages whose "status" equals SmsSender.statusPending, over all dates. The
     * size is read before use closes the instance.
     */
    fun countPendingMessages(): Int {
        Realm.getDefaultInstance().use {
            val result = it
                .where(SmsMessage2::class.java)
                .equalTo("status", SmsSender.statusPending)
                .findAll()
            return result?.size ?: 0
        }

    }

    /**
     * Same count as countPendingMessages, for SmsSender.statusSent.
     */
    fun countSentMessages(): Int {
        Realm.getDefaultInstance().use {
            val result = it
                .where(SmsMessage2::class.java)
                .equalTo("status", SmsSender.statusSent)
                .findAll()
            return result?.size ?: 0
        }

    }

    /**
     * Same count as countPendingMessages, for SmsSender.statusFailed.
     */
    fun countFailedMessages(): Int {
        Realm.getDefaultInstance().use {
            val result = it
                .where(SmsMessage2::class.java)
                .equalTo("status", SmsSender.statusFailed)
                .findAll()
            return result?.size ?: 0
        }

    }

    /**
     * Counts today's messages with bMsngrMessage set whose iTypeMessage is none (1) or messenger
     * (9). Both branches are added in turn to the same RealmQuery object, joined by or(), and each
     * branch carries its own date range.
     */
    fun countTodayMessengerMessages(): Int {
        Realm.getDefaultInstance().use {  s0  ->
            val curentDate = DateTime().withTimeAtStartOfDay()
            // The window runs from today's local midnight to the next one. withTimeAtStartOfDay
            // keeps it on midnights even on days when the clock shifts. Realm's between includes
            // both ends.
            val sumDate = curentDate.plusDays(1).withTimeAtStartOfDay()

            val query = s0
                .where(SmsMessage2::class.java)
                .between("created", curentDate.millis, sumDate.millis)

            query
                .equalTo("bMsngrMessage", true)
                .equalTo("iTypeMessage", MessageType.none)
                .or()

            query
                .between("created", curentDate.millis, sumDate.millis)
                .equalTo("bMsngrMessage", true)
                .equalTo("iTypeMessage", MessageType.messenger)

            val result = query.findAll()
            return result?.size ?: 0
        }

    }

    /**
     * Counts today's messages whose iTypeMessage is push (4). countSentSms reads this value.
     */
    fun countTodaySmsMessages(): Int {
        Realm.getDefaultInstance().use { s0 ->
            val curentDate = DateTime().withTimeAtStartOfDay()
            val sumDate = curentDate.plusDays(1).withTimeAtStartOfDay()
           val result = s0
                .where(SmsMessage2::class.java)

                .equalTo("iTypeMessage", MessageType.push)
                .between("created", curentDate.millis, sumDate.millis)
                .findAll()
            return result?.size ?: 0
        }

    }

    /**
     * Counts today's messages whose iTypeMessage is pattern (2).
     */
    fun countTodayMessagesOfTypeI(): Int {
        Realm.getDefaultInstance().use { s0 ->
            val curentDate = DateTime().withTimeAtStartOfDay()
            val sumDate = curentDate.plusDays(1).withTimeAtStartOfDay()
            val result = s0
                .where(SmsMessage2::class.java)
                .equalTo("iTypeMessage", MessageType.pattern)
                .between("created", curentDate.millis, sumDate.millis)
                .findAll()
            return result?.size ?: 0
        }

    }

    /**
     * Counts today's messages with statusFailed whose fromPushNew field is false.
     */
    fun countTodayNewPushMessages(): Int {
        Realm.getDefaultInstance().use { s0 ->
            val curentDate = DateTime().withTimeAtStartOfDay()
            val sumDate = curentDate.plusDays(1).withTimeAtStartOfDay()
            val result = s0
                .where(SmsMessage2::class.java)
                .equalTo("status", SmsSender.statusFailed)
                .equalTo("fromPushNew", false)
                .between("created", curentDate.millis, sumDate.millis)
                .findAll()
            return result?.size ?: 0
        }

    }

    /**
     * Counts today's messages with statusPending whose fromPushNew field is false.
     */
    fun countTodayPendingNew(): Int {
        Realm.getDefaultInstance().use { s0 ->
            val curentDate = DateTime().withTimeAtStartOfDay()
            val sumDate = curentDate.plusDays(1).withTimeAtStartOfDay()
            val result = s0
                .where(SmsMessage2::class.java)
                .equalTo("status", SmsSender.statusPending)
                .equalTo("fromPushNew", false)
                .between("created", curentDate.millis, sumDate.millis)
                .findAll()
            return result?.size ?: 0
        }

    }

    /**
     * Returns the latest timestamp among stored messages. Returns 0 when no messages exist.
     */
    @get:JvmName("lastCreatedTimeValue") val lastCreatedTime get() = getLastCreatedTime()
    /**
     * Emits an error, not an item, when no record matches; see loadMessageById.
     */
    fun getMessageById(uuid: String?) = loadMessageById(uuid)
    /**
     * Returns the same cold Observable as saveMessage, so nothing is written until a caller
     * subscribes.
     */
    fun updateMessage(message: SmsMessage2?) = saveMessage(message)
    fun applyPattern(message: SmsMessage2, pattern: SmsPattern) = applyPatternToMessage(message, pattern)
    /** The check the call receiver runs: new client, with the toast and the journal event. */
    fun checkCallForSending(call: CallLogItem, context: Context?) = isNewClientLogged(call, context)
    /** Today's sent count shown in the notification: SMS plus messenger messages. */
    fun countSentSms() = countTodaySmsMessages()
    fun countSentMessenger() = countTodayMessengerMessages()

    /**
     * Scans every stored message and folds over the timestamps, starting from 0 and keeping the
     * larger value at each step. A timestamp of 0 or below never replaces the seed, and the whole
     * table is read on every call.
     */
    fun getLastCreatedTime(): Long {
        return Realm.getDefaultInstance().use {
            it.where(SmsMessage2::class.java)
                .findAll()
                .fold(0L) { acc, m -> if (m.timestamp > acc) m.timestamp else acc }
        }
    }

        /**
         * Emits an unmanaged copy of all messages with statusSent, so the list stays usable after
         * use closes the instance. With no sent messages it emits an empty list.
         */
        fun loadSentMessages(): Observable<List<SmsMessage2>> {
            return Observable.just(1)
                .map {
                    Realm.getDefaultInstance().use {
                        val msgs = it
                            .where(SmsMessage2::class.java)
                            .equalTo("status", SmsSender.statusSent)
                            .findAll()
                        if (msgs == null) {
                            null
                        } else {
                            it.copyFromRealm(msgs)
                        }
                    }!! // RxJava emits no null: a null result ends the stream with an error either way

                }
                .doOnNext {
                    if (it == null) {
                        AppLog.error(TAG, "Null message for uuid")
                    }
                }
        }


    /**
     * Looks up the first record whose "id" field equals uuid and emits an unmanaged copy. When
     * nothing matches, the !! turns the null into an exception, and the subscriber receives
     * onError.
     */
    fun loadMessageById(uuid: String?): Observable<SmsMessage2> {
        return Observable.just(1)
            .map {
                Realm.getDefaultInstance().use {
                    val msg = it
                        .where(SmsMessage2::class.java)
                        .equalTo("id", uuid)
                        .findFirst() as SmsMessage2?


                    if (msg == null) {
                        null
                    } else {
                        it.copyFromRealm(msg)
                    }
                }!! // RxJava emits no null: a null result ends the stream with an error either way

            }
            .doOnNext {
                if (it == null) {
                    AppLog.error(TAG, "Null message for uuid")
                }
            }
    }

    /**
     * Fills only the rule's content: the text, file location and name, and the separate-file and
     * vCard flags. The number, name and other fields keep the defaults of a new SmsMessage2.
     */
    fun buildMessageFromAutoReply(mdAutoRepltForSend: AutoReplyRule2): SmsMessage2 {
        val message: SmsMessage2 = SmsMessage2()
        message.category = mdAutoRepltForSend.outgoingText
        message.subject = mdAutoRepltForSend.fileLocation
        message.pendingText = mdAutoRepltForSend.fileName
        message.enabled = mdAutoRepltForSend.separateFile
        message.muted = mdAutoRepltForSend.needSendVcard

        // Only company rules get a type and an id: simIndex becomes autoReply (8), and contactName
        // holds the rule's uuid, which toWorkData sends as KEY_MSG_SID_COMPANY_REPLY.
        if(mdAutoRepltForSend.isCompany){
            message.simIndex = MessageType.autoReply
            message.contactName = mdAutoRepltForSend.uuid
        }


        return message
    }

    /**
     * Picks messages stored with the msngrOpenKey status for another resend. The limit comes from
     * the reopen count pref, and the icountSend filter allows values up to one above the local try
     * count. For example, a period of 2 on the 10th, a try count of 1 and a reopen count of 5
     * select at most 5 records created from midnight on the 8th to midnight on the 11th, with
     * icountSend of 2 or less.
     */
    fun loadMessagesToResend(): Observable<MutableList<SmsMessage2>> {
        return Observable.just("Go")
            .map {

                val resendCount = PrefHelper.instance.getPlannerResendReopenCount()
                val localResendCount = PrefHelper.instance.getPlannerResendTryReopenCount()
                var resendTryCount = localResendCount + 1
                val resendMlnPeriod = PrefHelper.instance.getPlannerResendOpenMsgPeriod()

                val currentDate = DateTime().withTimeAtStartOfDay()
                val sumDate = currentDate.plusDays(1).withTimeAtStartOfDay()

                // A period of 0 limits the window to today. Any other value reaches back that many
                // whole days to their midnight.
                val startPeriod = if (resendMlnPeriod == 0) currentDate.millis
                else currentDate.minusDays(resendMlnPeriod).withTimeAtStartOfDay().millis

                Realm.getDefaultInstance().use {  s02  ->
                    s02.refresh()
                    val results = s02
                        .where(SmsMessage2::class.java)
                        .equalTo("status", SmsSender
                            .msngrOpenKey)
                        .between("created", startPeriod, sumDate.millis)
                        .lessThanOrEqualTo("icountSend", resendTryCount)
                        .limit(resendCount.toLong())
                        .findAll()
                    val messagesToSend = if(results == null) null else s02.copyFromRealm(results)

                    // Emits a new empty list rather than nothing, so subscribers always get one
                    // item.
                    if (messagesToSend == null || messagesToSend.isEmpty()) ArrayList<SmsMessage2>()
                    else messagesToSend
                }


            }
            .map {mutableList ->
                return@map mutableList
            }
    }

    /**
     * Copies every stored message out of Realm. The second map turns the copy into a fresh
     * MutableList that callers can change without touching Realm.
     */
    fun loadAllMessagesMutable(): Observable<MutableList<SmsMessage2>>{
        return Observable.just(1)
            .map {
                Realm.getDefaultInstance().use { s02 ->
                    val results = s02
                        .where(SmsMessage2::class.java)
                        .findAll()

                    if (results != null){
                        val data = s02.copyFromRealm(results)
                        return@use data ?: emptyList()
                    }

                    else return@use emptyList()
                  }
            }
            .map {

                return@map  it.toMutableList()
            }
    }
}
