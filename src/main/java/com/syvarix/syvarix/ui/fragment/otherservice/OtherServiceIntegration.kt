/*
 * Keeps the user's service webhooks in Realm and forwards chatbot replies and incoming messenger
 * messages to the enabled ones through ApiClient. Each read goes through Observable.using: a
 * provider opens the default Realm, a query turns the matching ServiceSettings rows into unmanaged
 * copies, and a closer releases the Realm when the stream ends, so the copies stay usable
 * afterwards. The list is then split into one event per service, and each service gets its own
 * request. An incoming message first passes ChatReaderUtils.checkAndSend, and only a true result
 * leads to sendIncomingMessage. Saving and deleting run inside a Realm transaction and emit true
 * once it finishes.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import android.content.Context
import android.service.notification.StatusBarNotification
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ChatReaderUtils
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.realm.Realm
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref

// ===== Класс для инкапсуляции логики обработки =====
class OtherServiceIntegration {

    // ===== The services stored on the device (webhooks of the user's own servers) =====

    fun loadServices(): Observable<List<ServiceSettings>> =
        Observable.using(AllRecordsRealmProvider, QueryAllRecords, AllRecordsRealmCloser)

    /**
     * Nothing is written until the result is subscribed. The record is then inserted, or the
     * stored row with the same primary key is overwritten, and a failure arrives as onError rather
     * than as false.
     */
    fun saveServiceRecord(record: ServiceSettings): Observable<Boolean> =
        Observable.just(record).map(SaveRecordInTransaction(record))

    /**
     * Emits true even when no row with the record's id exists, because the delete step then has
     * nothing to remove.
     */
    fun deleteService(record: ServiceSettings): Observable<Boolean> =
        Observable.just(record).map(DeleteRecordInTransaction(record)).map(UnitToTrue)

    // The integration module is switched on while any service is enabled
    fun start() {
        // Only turns the INTEGRATION flag on. An empty list or a failed query leaves the flag as
        // it was, and nothing here turns it off.
        Observable.using(ActiveRecordsRealmProvider, QueryActiveRecords, ActiveRecordsRealmCloser)
            .subscribe({ active ->
                if (active.isNotEmpty() && !PrefHelper.instance.getServiceFlag(PrefHelper.Key.INTEGRATION)) {
                    PrefHelper.instance.setBooleanValue(PrefHelper.Key.INTEGRATION, true)
                }
            }, PrintStackTraceConsumer)
    }

    // ===== Sending to the enabled services; type is the service's own code for received messages =====

    // A chatbot reply goes to every enabled service
    fun forwardAutoReplyMessage(rule: AutoReplyRule, status: String) {
        // Both numeric arguments are 1 here, while sendIncomingMessage passes 0 for the first. The
        // reply's name, number and outgoing text go with the given status and the current time.
        // flatMap runs the requests side by side, so an error in any one of them ends the stream
        // and reaches SendErrorLoggerAlt.
        Observable.using(ActiveRecordsRealmProvider, QueryActiveRecords, ActiveRecordsRealmCloser)
            .flatMap(RecordListToObservableAlt)
            .flatMap { service ->
                ApiClient.getInstance().testOtherServerData(service, service.packCodeForRecMessage, 1, 1,
                    rule.name, rule.number, rule.outgoingText, status, System.currentTimeMillis(), null)
            }
            .subscribe({ AppLog.logger.info("OtherServiceUtils", " - ответ отправлен = ${it.status} - ") }, SendErrorLoggerAlt)
    }

    // An incoming messenger message goes to the services that want them, once a day per text
    // (ChatReaderUtils.checkAndSend); withoutReply marks a message the chatbot did not answer
    fun onAutoReplyNotificationPosted(
        msgRef: Ref.ObjectRef<AutoReplyMessage?>, context: Context, notification: StatusBarNotification, withoutReply: Boolean
    ) {
        // A missing message ends the call before anything is checked or sent.
        val msg = msgRef.element ?: return
        val message = Ref.ObjectRef<IncomingMessage>()
        // Null fields become empty strings, and a creation time of 0 falls back to the
        // notification's post time. For example, timeCreate 0 with postTime 5000 gives time 5000,
        // while timeCreate 4000 keeps 4000.
        message.element = IncomingMessage(msg.nameAdress ?: "", msg.numberAdress ?: "", msg.textIncomingMsg ?: "",
            if (msg.timeCreate != 0L) msg.timeCreate else notification.postTime)
        // checkAndSend gets 1 when the chatbot did not answer and 0 otherwise. Its Boolean decides
        // in SendIfNeededConsumer whether sendIncomingMessage runs, and its error goes to
        // CheckNotifyErrorLogger.
        ChatReaderUtils(context).checkAndSend(message.element.name, message.element.number, message.element.text,
            message.element.time, if (withoutReply) 1 else 0)
            .subscribe(SendIfNeededConsumer(message), CheckNotifyErrorLogger)
    }

    fun sendIncomingMessage(message: IncomingMessage) {
        // Sends with an empty status and the message's own time. A failure on any request ends the
        // stream and goes to SendErrorLogger.
        Observable.using(PendingRecordsRealmProvider, QueryPendingRecords, PendingRecordsRealmCloser)
            .flatMap(PendingRecordListToObservable)
            .flatMap { service ->
                ApiClient.getInstance().testOtherServerData(service, service.packCodeForRecMessage, 0, 1,
                    message.name, message.number, message.text, "", message.time, null)
            }
            .subscribe({ AppLog.logger.info("OtherServiceUtils", " - вход сообщение отправлено = ${it.status} - ") }, SendErrorLogger)
    }

    // ===== Проверка наличия записи с тем же кодом в БД =====
    private object RealmProvider : Callable<Realm> {
        override fun call(): Realm {
            // Each subscription opens its own Realm instance, which the paired closer must
            // release.
            return Realm.getDefaultInstance()
        }
    }

    // ===== first = true, если запись с таким кодом в БД не найдена =====
    private class FindRecordBySpecCode(private val record: ServiceSettings) :
        Function<Realm, Observable<Pair<Boolean, ServiceSettings>>> {
        override fun apply(it: Realm): Observable<Pair<Boolean, ServiceSettings>> {
            val query = it.where(ServiceSettings::class.java)
            // A null specCode is compared with the literal "error_code", so it counts as a clash
            // only if a stored record holds that code.
            query.equalTo("sSpecCode", record.specCode ?: "error_code")
            val found = query.findFirst()
            // The second value is always the record passed in, never the stored match.
            return if ((if (found != null) it.copyFromRealm(found) else null) == null) {
                Observable.just(Pair(true, record))
            } else {
                Observable.just(Pair(false, record))
            }
        }
    }

    private object RealmCloser : Consumer<Realm> {
        override fun accept(realm: Realm) {
            realm.close()
        }
    }

    // ===== Преобразование списка записей в отдельные события =====
    private object RecordListToObservable : Function<List<ServiceSettings>, Observable<ServiceSettings>> {
        override fun apply(it: List<ServiceSettings>): Observable<ServiceSettings> {
            // An empty list completes without emitting, so no request follows.
            return Observable.fromIterable(it)
        }
    }

    // ===== Удаление записи с тем же id в отдельной транзакции =====
    private class DeleteRecordInTransaction(private val record: ServiceSettings) : Function<ServiceSettings, Unit> {
        override fun apply(it: ServiceSettings) {
            val realm = Realm.getDefaultInstance()
            realm.use {
                // The row deleted is the one stored under recordId, not the passed object itself,
                // which may be unmanaged.
                val query = realm.where(record.javaClass)
                query.equalTo("id", record.recordId)
                val found = query.findFirst()
                // The lookup runs outside the transaction but on the same Realm, so its managed
                // result can be deleted inside it. realm.use closes the Realm even if the
                // transaction throws.
                realm.executeTransaction(DeleteTransaction(found))
            }
        }

        private class DeleteTransaction(private val record: ServiceSettings?) : Realm.Transaction {
            override fun execute(realm: Realm) {
                // A null lookup result makes the transaction do nothing.
                record?.deleteFromRealm()
            }
        }
    }

    /**
     * Lets deleteService emit the same Boolean type as saveServiceRecord.
     */
    private object UnitToTrue : Function<Unit, Boolean> {
        override fun apply(it: Unit): Boolean {
            return true
        }
    }

    private object SendErrorLogger : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            e.printStackTrace()
            // Only logs the failure; the incoming message is not retried.
            AppLog.logger.e("OtherServiceUtils",
                " - ОШИБКА ПРОВЕРКИ для отправки вход сообщения = ${e.message} - ")
        }
    }

    // ===== Отправка сообщения, если проверка прошла успешно =====
    private class SendIfNeededConsumer(private val message: Ref.ObjectRef<IncomingMessage>) : Consumer<Boolean> {
        override fun accept(it: Boolean) {
            // A fresh instance is enough because the class keeps no fields of its own. The message
            // is read from the holder when the check result arrives.
            if (it) {
                OtherServiceIntegration().sendIncomingMessage(message.element)
            }
        }
    }

    /**
     * Logs the same tag and text as SendErrorLogger, so failed reply forwards and failed incoming
     * sends look alike in the log.
     */
    private object SendErrorLoggerAlt : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            e.printStackTrace()
            AppLog.logger.e("OtherServiceUtils",
                " - ОШИБКА ПРОВЕРКИ для отправки вход сообщения = ${e.message} - ")
        }
    }

    private object CheckNotifyErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
            // A failed check means the incoming message is never sent to any service.
            AppLog.logger.e("NewCheckNotifyForIntegration", " - ОШИБКА ПРОВЕРКИ = ${throwable.message} - ")
        }
    }

    // ===== Получение всех записей =====
    private object AllRecordsRealmProvider : Callable<Realm> {
        override fun call(): Realm {
            return Realm.getDefaultInstance()
        }
    }

    private object QueryAllRecords : Function<Realm, Observable<List<ServiceSettings>>> {
        override fun apply(it: Realm): Observable<List<ServiceSettings>> {
            val results = it.where(ServiceSettings::class.java).findAll()
            // copyFromRealm detaches the rows, so the list stays readable after
            // AllRecordsRealmCloser closes the Realm.
            return Observable.just(if (results != null) it.copyFromRealm(results) else null)
        }
    }

    private object AllRecordsRealmCloser : Consumer<Realm> {
        override fun accept(realm: Realm) {
            realm.close()
        }
    }

    private object RecordListToObservableAlt : Function<List<ServiceSettings>, Observable<ServiceSettings>> {
        /**
         * forwardAutoReplyMessage uses this step. With no enabled services nothing is sent, and
         * the success log never runs.
         */
        override fun apply(it: List<ServiceSettings>): Observable<ServiceSettings> {
            return Observable.fromIterable(it)
        }
    }

    // ===== Получение активных записей =====
    private object ActiveRecordsRealmProvider : Callable<Realm> {
        override fun call(): Realm {
            return Realm.getDefaultInstance()
        }
    }

    private object QueryActiveRecords : Function<Realm, Observable<List<ServiceSettings>>> {
        override fun apply(it: Realm): Observable<List<ServiceSettings>> {
            val query = it.where(ServiceSettings::class.java)
            // bState marks an enabled service. start and forwardAutoReplyMessage both read this
            // list.
            query.equalTo("bState", true)
            val results = query.findAll()
            return Observable.just(if (results != null) it.copyFromRealm(results) else null)
        }
    }

    private object ActiveRecordsRealmCloser : Consumer<Realm> {
        override fun accept(realm: Realm) {
            realm.close()
        }
    }

    // ===== Получение активных записей, для которых нужно отправить сообщение в WhatsApp =====
    private object PendingRecordsRealmProvider : Callable<Realm> {
        override fun call(): Realm {
            return Realm.getDefaultInstance()
        }
    }

    private object QueryPendingRecords : Function<Realm, Observable<List<ServiceSettings>>> {
        override fun apply(it: Realm): Observable<List<ServiceSettings>> {
            val query = it.where(ServiceSettings::class.java)
            val value = true
            query.equalTo("bState", value)
            // Both conditions must hold, so an enabled service with bNeedSendRecMessageWhatsApp
            // false gets no incoming messages.
            query.equalTo("bNeedSendRecMessageWhatsApp", value)
            val results = query.findAll()
            return Observable.just(if (results != null) it.copyFromRealm(results) else null)
        }
    }

    private object PendingRecordsRealmCloser : Consumer<Realm> {
        override fun accept(realm: Realm) {
            realm.close()
        }
    }

    private object PendingRecordListToObservable : Function<List<ServiceSettings>, Observable<ServiceSettings>> {
        override fun apply(it: List<ServiceSettings>): Observable<ServiceSettings> {
            return Observable.fromIterable(it)
        }
    }

    // ===== Сохранение записи в отдельной транзакции =====
    private class SaveRecordInTransaction(private val record: ServiceSettings) : Function<ServiceSettings, Boolean> {
        override fun apply(it: ServiceSettings): Boolean {
            val realm = Realm.getDefaultInstance()
            realm.use {
                realm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        // Requires ServiceSettings to have a primary key. The record from the
                        // constructor is stored and the emitted item is ignored, and the passed
                        // object itself stays unmanaged.
                        realm.copyToRealmOrUpdate(record)
                    }
                })
            }
            // Reached only after the transaction commits; a failure throws out of apply instead.
            return true
        }
    }

    private object PrintStackTraceConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            // Used by start, where a failed query only prints the trace.
            e.printStackTrace()
        }
    }

}
