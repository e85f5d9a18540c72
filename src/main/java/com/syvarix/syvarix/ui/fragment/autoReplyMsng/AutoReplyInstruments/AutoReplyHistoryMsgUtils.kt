package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ECLogTags
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import java.util.concurrent.Callable
import org.joda.time.DateTime

class AutoReplyHistoryMsgUtils {

    companion object {
        /**
         * Lazy access goes through Holder, so the same instance is always returned.
         */
        @get:JvmName("instanceValue")
        val instance: AutoReplyHistoryMsgUtils by lazy {
            Holder.INSTANCE
        }

        /**
         * Retrieve singleton instance
         * @return {AutoReplyHistoryMsgUtils} - object
         */
        fun getInstance(): AutoReplyHistoryMsgUtils {
            return instance
        }
    }

    // the names the callers use for the members below
    object SharedInstance {
        fun getInstance(): AutoReplyHistoryMsgUtils = instance
        fun historyService(): AutoReplyHistoryMsgUtils = instance
    }

    fun saveHistory(autoMsg: AutoReplyMessage): Observable<Boolean> = saveMessage(autoMsg)
    fun getHistory(sidContact: String): Observable<MutableList<AutoReplyMessage>> = loadMessagesByContact(sidContact)
    fun getAllHistory(): Observable<MutableList<AutoReplyMessage>> = loadAllMessages()
    fun getHistoryForPeriod(autoReplyMsgId: String?, timeFrom: Long, timeTo: Long): Observable<MutableList<AutoReplyMessage>?> =
        loadMessagesInRange(autoReplyMsgId, timeFrom, timeTo)
    fun countTodayReplies(): Int = countTodayMessages()

    /** (1, message) for the contact's first reply of this rule after timeFrom, else (0, null). */
    @Suppress("UNCHECKED_CAST")
    fun queryWindow(sidContact: String, sidAutoReply: String, timeFrom: Long): Observable<Pair<Int, AutoReplyMessage>>? =
        findMessage(sidContact, sidAutoReply, timeFrom)?.map { it as Pair<Int, AutoReplyMessage> }

    /**
     * Holds the single instance handed out by the companion
     */
    private object Holder {
        val INSTANCE = AutoReplyHistoryMsgUtils()
    }

    /**
     * Delete all messages with specific contact id
     * @param sidContact {String} - contact id
     * @return {Observable<Pair<Boolean, String>>} - deletion success and a note when nothing was found
     */
    fun deleteMessagesWithContactId(sidContact: String) : Observable<Pair<Boolean, String>> {
        // Each subscription opens its own Realm, and fRealmCloserForDelete closes it when the
        // stream ends or is disposed.
        return Observable.using(
                fRealmProviderForDelete,
                fContactMessagesDeleter(sidContact),
                fRealmCloserForDelete
        )
    }

    /**
     * Retrieve all messages from DB
     * @return {Observable<MutableList<AutoReplyMessage>>} - observable
     */
    fun loadAllMessages() : Observable<MutableList<AutoReplyMessage>> {
        return Observable.using(
                fRealmProviderForAll,
                fMessagesLoader,
                fRealmCloserForAll
        )
    }

    /**
     * Retrieve all messages from DB for specific contact id
     * @param sidContact {String} - contact id
     * @return {Observable<MutableList<AutoReplyMessage>>} - observable
     */
    fun loadMessagesByContact(sidContact: String) : Observable<MutableList<AutoReplyMessage>> {
        return Observable.using(
                fRealmProviderForContact,
                fContactMessagesLoader(sidContact),
                fRealmCloserForContact
        )
    }

    /**
     * Count all messages created today
     * @return {Int} - number of today messages
     */
    fun countTodayMessages() : Int {
        // use closes the Realm after the count is taken, so only the Int leaves this block.
        return Realm.getDefaultInstance().use {
            // The window runs from local midnight today to local midnight tomorrow. For example, a
            // message created at 23:59 falls in today's window.
            val today = DateTime().withTimeAtStartOfDay()
            val tomorrow = today.plusDays(1).withTimeAtStartOfDay()
            val result = it.where(AutoReplyMessage::class.java).between("time_create", today.millis, tomorrow.millis).findAll()
            result?.size ?: 0
        }
    }

    /**
     * Retrieve messages for specific period
     * @param autoReplyMsgId {String?} - auto reply message id
     * @param timeFrom {Long} - time from
     * @param timeTo {Long} - time to
     * @return {Observable<MutableList<AutoReplyMessage>?>} - observable
     */
    fun loadMessagesInRange(autoReplyMsgId: String?, timeFrom: Long, timeTo: Long) : Observable<MutableList<AutoReplyMessage>?> {
        return Observable.using(
                fRealmProviderForRange,
                fRangeMessagesLoader(timeFrom, timeTo, autoReplyMsgId),
                fRealmCloserForRange
        )
    }

    /**
     * Find message by contact id, reply id and time create
     * @param sidContact {String} - contact id
     * @param sidAutoReply {String} - auto reply id
     * @param timeCreate {Long} - time create
     */
    fun findMessage(sidContact: String, sidAutoReply: String, timeCreate: Long) : Observable<Pair<Int, AutoReplyMessage?>>? {
        return Observable.using(
                fRealmProviderForReply,
                fMessageFinder(sidContact, sidAutoReply, timeCreate),
                fRealmCloserForReply
        )
    }

    /**
     * Write concrete auto reply message to realm db
     * @param autoMsg {AutoReplyMessage} - auto message
     * @return {Observable<Boolean>} - emits true once written
     */
    fun saveMessage(autoMsg: AutoReplyMessage) : Observable<Boolean> {
        // The value 1 is a dummy that lets the write run inside map. Nothing is written until the
        // Observable is subscribed, and the write runs on the subscribing thread.
        return Observable.just(1).map(fMessageSaver(autoMsg))
    }

    // ----Subclasses----
    /**
     * Retrieve realm singleton instance
     */
    private val fRealmProviderForDelete = Callable<Realm> { Realm.getDefaultInstance() }

    /**
     * Delete messages of specific contact
     */
    private inner class fContactMessagesDeleter(private val sidContact: String) : Function<Realm, Observable<Pair<Boolean, String>>> {
        override fun apply(realm: Realm): Observable<Pair<Boolean, String>> {
            var result = ""
            var isDeleted = false
            // executeTransaction runs synchronously, so isDeleted and result are set before the
            // Observable below is built.
            realm.executeTransaction { realmAutoMessages ->
                realmAutoMessages.where(AutoReplyMessage::class.java).equalTo("idContact", sidContact).findAll()
                        .let {
                            AppLog.info(ECLogTags.TAG_CHAT_BOT.name, " - Найдено сообщений для удаления = ${it.size} - contact_id = $sidContact - ")
                            // No rows for the contact still counts as success; the note in result
                            // is the only sign that nothing was removed.
                            isDeleted = if (it.size == 0) {
                                result += "Cообщений не найдено!"
                                AppLog.info(ECLogTags.TAG_CHAT_BOT.name, " - сообщений не найдено - contact_id = $sidContact - ")
                                true
                            } else {
                                // The success flag is whatever deleteAllFromRealm returns.
                                it.deleteAllFromRealm()
                            }
                            AppLog.info(ECLogTags.TAG_CHAT_BOT.name, " - сообщения удалены = $isDeleted - contact_id = $sidContact - ")
                        }
            }
            return Observable.just(Pair(isDeleted, result))
        }
    }

    /**
     * Close realm singleton instance
     */
    private val fRealmCloserForDelete = Consumer<Realm> { AppLog.info(ECLogTags.TAG_CHAT_BOT.name, " - fDeleteMessagesWhithContactId - it.close - "); it.close() }

    /**
     * Retrieve realm singleton instance
     */
    private val fRealmProviderForAll = Callable<Realm>{ Realm.getDefaultInstance() }

    /**
     * Retrieve all messages
     */
    private object fMessagesLoader : Function<Realm, Observable<MutableList<AutoReplyMessage>>> {
        override fun apply(realm: Realm): Observable<MutableList<AutoReplyMessage>> {
            // The messages are copied out because the closer shuts this Realm once the stream
            // completes, and managed objects cannot be read after that.
            return Observable.just(realm.where(AutoReplyMessage::class.java).findAll().map { it -> realm.copyFromRealm(it) }.toMutableList())
        }
    }

    /**
     * Close realm singleton instance
     */
    private val fRealmCloserForAll = Consumer<Realm> { it.close() }

    /**
     * Retrieve realm singleton instance
     */
    private val fRealmProviderForContact = Callable<Realm>{ Realm.getDefaultInstance() }

    /**
     * Retrieve all created messages of specific contact
     */
    private inner class fContactMessagesLoader(private val sidContact: String) : Function<Realm, Observable<MutableList<AutoReplyMessage>>> {
        override fun apply(realm: Realm): Observable<MutableList<AutoReplyMessage>> {
            // asFlowable emits the current results and then again after each change to them, so
            // this stream does not complete on its own. The Realm stays open until the subscriber
            // disposes.
            return realm.where(AutoReplyMessage::class.java).equalTo("idContact", sidContact).findAll().asFlowable()
                    .map(object : Function<RealmResults<AutoReplyMessage>, List<AutoReplyMessage>> {
                        override fun apply(t: RealmResults<AutoReplyMessage>): List<AutoReplyMessage> {
                            // Each emission is copied so the list can be used apart from the live
                            // results.
                            return realm.copyFromRealm(t)
                        }
                    })
                    .map (object : Function<List<AutoReplyMessage>, MutableList<AutoReplyMessage>> {
                        override fun apply(t: List<AutoReplyMessage>): MutableList<AutoReplyMessage> {return t.toMutableList()}
                    })
                    .toObservable()
        }
    }

    /**
     * Close realm singleton instance
     */
    private val fRealmCloserForContact = Consumer<Realm> { it.close() }

    /**
     * Retrieve realm singleton instance
     */
    private val fRealmProviderForRange = Callable<Realm> { Realm.getDefaultInstance() }

    /**
     * Retrieve messagse in specific time period
     */
    private inner class fRangeMessagesLoader(private val timeFrom: Long, private val timeTo: Long, private val autoReplyMsgId: String?) : Function<Realm, Observable<MutableList<AutoReplyMessage>?>> {
        override fun apply(realm: Realm): Observable<MutableList<AutoReplyMessage>?> {
            var result: MutableList<AutoReplyMessage>? = null
            val realmQuery: RealmQuery<AutoReplyMessage>? = realm.where(AutoReplyMessage::class.java)
            realmQuery?.let {
                it.between("time_create", timeFrom, timeTo)
                // A null or empty id means no filter on the reply id, so every message in the time
                // range is returned.
                if (!autoReplyMsgId.isNullOrEmpty()) {
                    it.equalTo("autoreply_msg_id", autoReplyMsgId)
                }
                // The copies stay readable after fRealmCloserForRange closes this Realm.
                result = it.findAll().map { realm.copyFromRealm(it) }.toMutableList()
            }
            return Observable.just(result)
        }
    }

    /**
     * Close realm singleton instance
     */
    private val fRealmCloserForRange = Consumer<Realm> { it.close() }

    /**
     * Retrieve realm singleton instance
     */
    private val fRealmProviderForReply = Callable<Realm> { Realm.getDefaultInstance() }

    /**
     * Find message for specific parameters
     */
    private inner class fMessageFinder(private val sidContact: String, private val sidAutoReply: String, private val timeCreate: Long) : Function<Realm, Observable<Pair<Int, AutoReplyMessage?>>> {
        override fun apply(realm: Realm): Observable<Pair<Int, AutoReplyMessage?>> {
            // Emits 1 with the first match, or 0 with null when nothing matches all three fields.
            val itogGetMsgId = realm.where(AutoReplyMessage::class.java)
                    .equalTo("idContact", sidContact)
                    .equalTo("autoreply_msg_id", sidAutoReply)
                    .greaterThan("time_create", timeCreate)
                    .findFirst()
            // The match goes out as a copy, so it stays readable after fRealmCloserForReply closes this Realm.
            itogGetMsgId?.let {
                return Observable.just(Pair(1, realm.copyFromRealm(it)))
            }
            return Observable.just(Pair(0, null))
        }
    }

    /**
     * Close realm singleton instance
     */
    private val fRealmCloserForReply = Consumer<Realm> { AppLog.info(ECLogTags.TAG_CHAT_BOT.name, " - fDeleteMessagesWhithContactId - it.close - "); it.close() }

    /**
     * Write message to realm db
     */
    private inner class fMessageSaver(private val message: AutoReplyMessage) : Function<Int, Boolean> {
        override fun apply(it: Int): Boolean {
            // The saver opens its own Realm and use closes it even if the transaction throws. It
            // never returns false; a failed write surfaces as a stream error.
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { realmAutoMessages ->
                    realmAutoMessages.copyToRealmOrUpdate(message)
                }
            }
            return true
        }
    }
}
