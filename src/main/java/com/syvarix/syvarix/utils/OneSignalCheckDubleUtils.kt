/*
 * Keeps a local Realm log of messenger push records: it checks whether a message hash was already
 * seen within a configured number of days, appends time-stamped status lines to a stored push's
 * label, inserts whole records, lists them all and purges old ones. Each reader opens the default
 * Realm inside an RxJava map and closes it through use, copying results out with copyFromRealm so
 * they stay usable after the instance closes. Writers then open a second instance and write the
 * detached copy back inside a transaction. Every method except deleteOldPushes returns a cold
 * Observable, so nothing runs until the caller subscribes.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import com.syvarix.syvarix.adapter.HistoryPushAdapter
import com.syvarix.syvarix.messaging.messenger.MessengerRecord
import com.syvarix.syvarix.model.local.PrefHelper
import io.reactivex.Observable
import io.realm.Realm
import org.joda.time.DateTime

/**
 * Process-wide helper reached through a lazily created singleton; it holds no fields of its own,
 * so every call works only on the Realm contents.
 */
class OneSignalCheckDubleUtils {
    companion object {

        /**
         * Log tag for this class, also used as the prefix of the error-report key in
         * deleteOldPushes.
         */
        val tag: String = "OneSignalCheckDuble"

        /**
         * The lazy wrapper defers building the holder's object until first access and guards that
         * first creation across threads by default.
         */
        private val LAZY_INSTANCE =
            kotlin.lazy { SingletonHolder.instance }

        val instance: OneSignalCheckDubleUtils
            get() = LAZY_INSTANCE.value
        /**
         * The instance property already compiles to a JVM getter named getInstance, so this
         * function needs another JVM name to avoid a signature clash.
         */
        @JvmName("instanceFun") fun getInstance() = instance
        fun instance() = instance
    }

    /**
     * Nested accessor that returns the same singleton, not a separate checker.
     */
    object DuplicateChecker {
        val instance get() = OneSignalCheckDubleUtils.instance
    }

    /**
     * Each of these aliases forwards to one of five implementations. The status and
     * duplicate-check names with string arguments append a label line through saveSendLog, the
     * record overloads upsert whole records, and the plain push and planned-time names reschedule
     * through updateSentPush.
     */
    fun isNewAmoMsg(hashMash: String, context: Context?) = isNotSentRecently(hashMash, context)
    fun recordStatus(sms_id: String, time: Long, messageError: String, statusHistory: Int? = null) = saveSendLog(sms_id, time, messageError, statusHistory)
    fun addStatusHistory(id: String, time: Long, errorMessage: String, status: Int? = null) = saveSendLog(id, time, errorMessage, status)
    fun checkDuplicate(id: String, time: Long, text: String, status: Int? = null) = saveSendLog(id, time, text, status)
    fun checkDuplicate(record: MessengerRecord?) = saveAmoMessage(record)
    fun saveRecord(record: MessengerRecord?) = saveAmoMessage(record)
    fun saveAmoPush(id: String, time: Long, text: String? = null) = updateSentPush(id, time, text)
    fun saveOnce(id: String, time: Long, text: String? = null) = updateSentPush(id, time, text)
    fun updatePlannedTime(id: String, time: Long) = updateSentPush(id, time)
    fun getAllPushes() = loadAllPushes()
    fun checkDuplicates() = deleteOldPushes()

    private object SingletonHolder {
        val instance = OneSignalCheckDubleUtils()
    }

    /**
     * Emits true when no record with this hashmash has a created time inside the last
     * integrationSpamPeriod days. For example, with a period of 3, a match created two days ago
     * yields false, while one created four days ago is outside the window and yields true.
     */
    fun isNotSentRecently(hashMash: String, context: Context?): Observable<Boolean>? {
        val period = PrefHelper.instance.integrationSpamPeriod
        return Observable.just(1)
                .map { Realm.getDefaultInstance() }
                .map { realm -> realm.use {

                    var amo: MessengerRecord? = null
                    val now = DateTime.now()
                    val start: DateTime = now.minusDays(period)
                    val startTime = start.millis
                    val endTime = now.millis
                    AppLog.logger.info(tag, "now = $now - \nl1  = $startTime - \nl2  = $endTime - \nrazn = ${endTime - startTime}")
                    // Realm's between is inclusive at both ends, so a record created exactly at
                    // the window start still counts as recent.
                    realm.where(MessengerRecord::class.java).equalTo("hashmash", hashMash).between("created", startTime, endTime).findFirst()?.let {
                        amo = realm.copyFromRealm(it)
                    }
                    amo == null
                } }
    }

    /**
     * Appends a line to the label of the push whose pushId matches, and sets its status when one
     * is given. The line holds the time formatted as day, full month name, year and 24-hour time,
     * followed by sText. When no push matches, nothing is written and the Observable still emits
     * true.
     */
    fun saveSendLog(idPush: String, currentTimeMillis: Long, sText: String, integer: Int? = null): Observable<Boolean> {
        return Observable.just(idPush)
                .map { Realm.getDefaultInstance() }
                .map { it.use { realm ->
                    val saved = realm.where(MessengerRecord::class.java).equalTo("pushId", idPush).findFirst()?.let {
                        realm.copyFromRealm(it)
                    }
                    // first is 1 when the push is already stored
                    if (saved != null) Pair(1, saved) else Pair(0, saved)
                } }
                .map {
                    // The edit happens on the detached copy, so changing status and label here
                    // needs no open transaction.
                    it.second?.let { existingpush ->
                        integer?.let { status ->
                            existingpush.status = status
                        }
                        val timeText = DateTime(currentTimeMillis).toString("dd MMMM yyyy HH:mm:ss")
                        existingpush.label = (existingpush.label + "\n " + timeText + " - $sText ")
                        val resultMessengerRecord = existingpush

                        // The Realm from the earlier step is already closed by use, so a fresh
                        // instance is opened. copyToRealmOrUpdate writes the copy over the stored
                        // row with the same primary key.
                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransaction { realm -> realm.copyToRealmOrUpdate(resultMessengerRecord) }
                        }
                    }
                    true
                }
    }

    /**
     * Reschedules a stored push by setting startTime to the given time. Status becomes integer
     * when it is given, otherwise the scheduled status. A label line is appended with sText, or
     * with a fixed default text when sText is null or empty.
     */
    fun updateSentPush(idPush: String, currentTimeMillis: Long, sText: String? = null, integer: Int? = null): Observable<Boolean> {
        return Observable.just(idPush)
                .map { Realm.getDefaultInstance() }
                .map { it.use { realm ->
                    val saved = realm.where(MessengerRecord::class.java).equalTo("pushId", idPush).findFirst()?.let {
                        realm.copyFromRealm(it)
                    }
                    // first is 1 when the push is already stored
                    if (saved != null) Pair(1, saved) else Pair(0, saved)
                } }
                .map {
                    it.second?.let { existingpush ->
                        existingpush.startTime = currentTimeMillis
                        existingpush.status = HistoryPushAdapter.scheduledStatus
                        // Status ends up as integer when it is non-null and as scheduledStatus
                        // otherwise. For example, a call with integer 7 stores 7, while one
                        // without it keeps the scheduled status.
                        integer?.let { status ->
                            existingpush.status = status
                        } ?: kotlin.run {
                            existingpush.status = HistoryPushAdapter.scheduledStatus
                        }
                        val timeText = DateTime(currentTimeMillis).toString("dd MMMM yyyy HH:mm:ss")
                        if (sText.isNullOrEmpty()) {
                            existingpush.label = (existingpush.label + "\n " + timeText + " - Запланировано")
                        } else {
                            existingpush.label = (existingpush.label + "\n " + timeText + " - $sText ")
                        }
                        val resultMessengerRecord = existingpush

                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransaction { realm -> realm.copyToRealmOrUpdate(resultMessengerRecord) }
                        }
                    }
                    true
                }
    }

    /**
     * Marks a push as opened by setting endTime to the given time. Status becomes the given
     * integer, or messengerOpenedStatus when none is given, and a label line is appended. An empty
     * id emits false at once without touching Realm.
     */
    fun updateOpenedPush(idPush: String, currentTimeMillis: Long, sText: String? = null, integer: Int? = null): Observable<Boolean> {
        return if (idPush.isNullOrEmpty()) {
            AppLog.logger.info("TestChatBot2", " - updTimeSendPush push id isNullOrEmpty - ")
            Observable.just(false)
        } else {
            Observable.just(idPush)
                    .map { Realm.getDefaultInstance() }
                    .map { it.use { realm ->
                        val saved = realm.where(MessengerRecord::class.java).equalTo("pushId", idPush).findFirst()?.let {
                            realm.copyFromRealm(it)
                        }
                        // first is 1 when the push is already stored
                        if (saved != null) Pair(1, saved) else Pair(0, null)
                    } }
                    .map {
                        // A missing push skips the update but still reaches the final true, so
                        // callers cannot tell a miss from a successful write.
                        if (it.first == 1 && it.second != null) {
                            it.second?.let { existingpush ->
                                existingpush.endTime = currentTimeMillis
                                integer?.let { status ->
                                    existingpush.status = status
                                } ?: kotlin.run {
                                    existingpush.status = HistoryPushAdapter.messengerOpenedStatus
                                }
                                val timeText = DateTime(currentTimeMillis).toString("dd MMMM yyyy HH:mm:ss")
                                if (sText.isNullOrEmpty()) {
                                    existingpush.label = (existingpush.label + "\n " + timeText + " - Открытие ")
                                } else {
                                    existingpush.label = (existingpush.label + "\n " + timeText + " - $sText ")
                                }
                                val resultMessengerRecord = existingpush

                                Realm.getDefaultInstance().use { realm ->
                                    realm.executeTransaction { realm -> realm.copyToRealmOrUpdate(resultMessengerRecord) }
                                }

                                return@map true
                            }
                        }
                        true
                    }
        }
    }

    /**
     * Inserts the record, or replaces the stored one with the same primary key, in a single
     * transaction.
     */
    fun saveAmoMessage(record: MessengerRecord?): Observable<Boolean> {
        return Observable.just(record)
                .map {
                    Realm.getDefaultInstance().use { realm ->
                        realm.executeTransaction { realm -> realm.copyToRealmOrUpdate(record) }
                    }
                    true
                }
    }

    /**
     * Returns detached copies of every stored record, so the list stays readable after the Realm
     * closes and changes to it are not saved.
     */
    fun loadAllPushes(): Observable<MutableList<MessengerRecord>> {
        return Observable.just(1)
                .map { Realm.getDefaultInstance().use { realm ->

                    realm.where(MessengerRecord::class.java).findAll()?.let { query ->
                        realm.copyFromRealm(query)
                    } ?: listOf<MessengerRecord>()
                } }
                .map { listRecords ->
                    listRecords.toMutableList()
                }
    }

    /**
     * Subscribes at once with no scheduler, so the delete runs on the calling thread before this
     * returns. Any failure goes to ErrorReporter rather than to the caller.
     */
    fun deleteOldPushes() {
        Observable.just(1)
                .map { Realm.getDefaultInstance() }
                .map { realm -> realm.use {

                    // The cutoff is a fixed 30 days, independent of integrationSpamPeriod. Records
                    // created strictly before the cutoff are removed.
                    val dateMonth = DateTime.now().minusDays(30)

                    val l1 = dateMonth.millis
                    AppLog.logger.info("DeleteAmoMSG", "удаляем все что старше l1 = $l1")
                    val oldPushes = realm.where(MessengerRecord::class.java).lessThan("created", l1).findAll()
                    AppLog.logger.info("DeleteAmoMSG", "найдено пушей для удаления = ${oldPushes.size}")
                    // Deleting the live query results must happen inside a transaction on the same
                    // Realm that produced them, which is still open here inside use.
                    realm.executeTransaction { oldPushes.deleteAllFromRealm() }
                } }
                .subscribe(
                        {
                            AppLog.logger.info("DeleteAmoMSG", "удалено или не удалено")
                        },
                        { e ->
                            ErrorReporter.report(tag + "delamomsg", e)
                        }
                )
    }
}
