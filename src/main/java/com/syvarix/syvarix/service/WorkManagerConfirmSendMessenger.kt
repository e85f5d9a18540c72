package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.CallLogUtil
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ContactListManagerUtils
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.JournalFilter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.ScreenStateChecker
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.runOnUiThread
import org.joda.time.DateTime

/**
 * Worker that reads today's calls, narrows them to entries still due for a messenger reply, and
 * queues send requests. doWork returns success in every branch, so WorkManager never retries it.
 */
class WorkManagerConfirmSendMessenger(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        val logTag = "WorkManConfirmMessenger"
        val perfTag = "WWrkPerf"
    }

    override fun onStopped() {
        super.onStopped()
    }

    override fun doWork(): Result {

        AppLog.info(logTag, "Do Work Pause")
        AppLog.info(perfTag, " - Do Work - ")
        AppLog.info("- DUBLINS -", " - Do Work Pause - id = ${getId()} - ")

        val serviceRun =
            PrefHelper.instance.getServiceFlag(PrefHelper.Key.SERVICE_RUN)
        val ad =
            ConfigUtil.instance.config?.getContactText(
                PatternUtil.PatternType.smsType
            )
        val hasAd = (ad != null)
        AppLog.info(perfTag, " - Do Work - serviceRun = ${serviceRun} - bAd = ${hasAd} - ad = ${ad} - ")

        // Both conditions must hold: the service flag is set and an SMS-type contact text is
        // configured. Otherwise the work ends early with success.
        if (!(serviceRun and hasAd)) {
            AppLog.debug(logTag, "doWork: end Service off")
            return Result.success()
        }
        AppLog.info(logTag, "Do Work Play")

        if (SendLimitChecker.isMessengerFallbackEnabled()){
            getCallAndSendWA(ad)
        }

        AppLog.debug(logTag, "doWork: end")

        return Result.success()
    }

    fun getCallAndSendWA(ads: String?) {
        val events = EventLogger.instance.events

        val smsSendContacts = PrefHelper.instance.isSmsSendContacts()

        // Start of the current day in the device's default time zone. At 14:30 this is today's
        // 00:00, so only calls since midnight are read.
        val time = DateTime.now().withTimeAtStartOfDay().minusDays(0).millis
        AppLog.info(
            "GetCallsCount",
            " - getCallsCount workManMain DateTime.Now.millis = ${DateTime.now().millis.toString()}"
                    + "DateTime.Now.millisOfDay = ${DateTime.now().getMillisOfDay().toString()}"
                    + "\n time Q = ${time.toString()}"
        )
        AppLog.info(perfTag, " - Do Work - obs.just -")

        // getCallsCount reads the call log on the computation scheduler once the chain below is
        // subscribed.
        CallLogUtil(applicationContext).getCallsCount(
                time,
                true
            )
            .map(
                Function { call_list ->
                    AppLog.info(perfTag, " - map 1 - call_list.size = ${call_list.size} - ")
                    val journal =
                        arrayListOf<JournalCallEntry>()

                    AppLog.info(logTag, "call_list size до блеклиста = ${call_list.size}")
                    AppLog.info("- DUBLINS -", " - Do Work Pause - call_list.size = ${call_list.size} - ")

                    val list2 = ArrayList<CallLogItem>(call_list.size)

                    // Calls are narrowed in a fixed order: blacklist, then the new-client check,
                    // then already-logged events. Each list is presized to the size of the one
                    // before.
                    call_list.filterTo(
                        list2,
                        { BlackListUtil.instanceLazy.isCallNotInBlackList(it, applicationContext, false) })
                    AppLog.info(
                        perfTag,
                        " - map 2 - filter Black list .size = ${list2.size} - "
                    )

                    val list3 = ArrayList<CallLogItem>(list2.size)
                    list2.filterTo(
                        list3,
                        {
                            MessagesUtil.instanceLazy.isNewClientLogged(
                                it,
                                applicationContext,
                                false
                            )
                        })
                    AppLog.info(
                        perfTag,
                        " - map 3 - filter MessageUtil list .size = ${list3.size} - "
                    )

                    val list4 = ArrayList<CallLogItem>(list3.size)
                    // Drops calls whose callId already matches an event summaryKey. If events is
                    // null, the expression is null and every call is kept.
                    list3.filterTo(list4, {
                        events?.firstOrNull { m -> it.callId == m?.summaryKey } == null
                    })
                    AppLog.info(
                        perfTag,
                        " - map 4 - filter Event list .size = ${list4.size} - "
                    )

                    for (item in list4) {
                        val event =
                            events?.firstOrNull { item.callId == it?.summaryKey }
                        journal.add(JournalCallEntry(item, event))
                    }
                    AppLog.info(perfTag, " - map 5 - journal.size = ${journal.size} - ")
                    AppLog.info(logTag, "jornal_list size после блеклиста = ${journal.size}")

                    return@Function journal
                })
            .map(FiveMinuteFilter)
            .map(ContactFilter(smsSendContacts))
            .map(
                Function { it ->
                    AppLog.info(logTag, "перед фильтром ПРефикс it size = ${it.size}")
                    AppLog.info(perfTag, "перед фильтром ПРефикс it size = ${it.size}")

                    // Keeps only entries JournalFilter reports as sendable. A new JournalFilter is
                    // created for each entry.
                    val it2 = ArrayList<JournalCallEntry>(it.size)
                    it.filterTo(it2, {
                        val bool = JournalFilter().checkPrefixCallMessengerItem(it, applicationContext, false)
                        AppLog.info(logTag, "фильтр ПРефикс bool= $bool it number = ${it.sender}")
                        bool
                    })

                    AppLog.info(logTag, "после фильтра ПРефикс it size = ${it2.size}")
                    AppLog.info(perfTag, "после фильтра ПРефикс it size = ${it2.size}")

                    return@Function it2
                }
            )
            .map(NeedSendFilter())
            .filter(AlwaysTruePredicate)
            .filter(NotEmptyPredicate)
            .flatMap(
                Function { it ->
                    AppLog.info(perfTag, " - Последний MAP - 1 - it size = ${it.size}")
                    AppLog.info(
                        perfTag,
                        " - Последний MAP - 2 - установка ПРОСМОТРЕНО - it size = ${it.size}"
                    )
                    return@Function buildSendObservable(it)
                })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(MapErrorConsumer)
            .blockingSubscribe(Consumer<List<SmsMessage2>> { it ->
                AppLog.info(perfTag, " - subscribe 1 SEND method- it.size = ${it.size}")
                AppLog.info("WorkManagerForSms", " после нового - subscribe - создания сообщений - кол-во = ${it.size}")
                // Call ids are collected in message order. j is the 1-based position of the
                // current message.
                val araCallId = arrayListOf<String>()
                var j = 1
                for (item in it) {
                    araCallId.add(item.locale)
                    AppLog.info("WorkManagerForSms", " call_id =${item.locale} number = ${item.title}")
                }

                val affUrl = ConfigUtil.instance.config?.getAdUrl()

                val araWorkRequest = mutableListOf<WorkRequest>()

                AppLog.info(perfTag, " - subscribe 2 SEND method- it.size = ${it.size}")
                val list_size = it.size
                for (item in it) {
                    // Holds only the ids after the current one. With 3 messages, j = 1 gives
                    // indexes 1..2 and j = 3 gives an empty array.
                    val araAllIdExceptItself = araCallId.toTypedArray().copyOfRange(j, araCallId.size)
                    item.setArchived(true)
                    item.setBlocked(true)

                    // For messages with attachments, the contact is added first if missing. A copy
                    // with an empty category is then queued at the same position j. tag must be
                    // non-null here or !! throws.
                    if (item.hasAttachments()) {
                        val contactManager = ContactListManagerUtils(applicationContext)
                        if (!contactManager.hasContact(item.tag!!)) {
                            ContactListManagerUtils(applicationContext).addToContacts(item.tag!!, false, item.uuid, false)
                        }
                        val message =
                            SmsMessage2().apply {
                                uuid = item.uuid
                                isBlocked = item.isBlocked
                                tag = item.tag
                                group = item.group
                                read = true
                                category = ""
                            }
                        // This adds a second request for the same j, so araWorkRequest can hold
                        // more entries than there are messages.
                        araWorkRequest.add(SendMessengerUtils(applicationContext).createSendFileWorkRequest(message, j, list_size, araAllIdExceptItself))
                    }

                    // the ad text and link are appended to the message text
                    val adItem = ads
                    if(!adItem.isNullOrEmpty()){
                        item.category = item.category + "\n\n" + adItem
                    }

                    val urlAdd = affUrl
                    if(!urlAdd.isNullOrEmpty()){
                        item.category = item.category + "\n\n" + urlAdd
                    }
                    item.setBlocked(true)
                    item.setArchived(true)
                    item.setDelivered(true)

                    // The starred flag is set only when auto-send is enabled. The other flags
                    // above are set for every message.
                    if (SendLimitChecker.isAutoSendEnabled()) {
                        item.setStarred(true)
                    }


                    item.category = item.category!!.replace("\u200b", "")
                    // category must be non-null here or !! throws.
                    item.category = SendLimitChecker.appendZeroWidthSpace(item.category!!)

                        araWorkRequest.add(
                            SendMessengerUtils(
                                applicationContext
                            ).createSendFileWorkRequest(item, j, list_size, araAllIdExceptItself)
                        )
                    j++
                }
                AppLog.info(perfTag, " - subscribe 3 SEND method- araWorkRequest.size = ${araWorkRequest.size}")
                // The counter, notification, request queueing and screen handling run only when at
                // least one message was built.
                if (it.size > 0) {
                    AppLog.info(
                        "- DUBLINS -",
                        " SEND obs.from(list).subscribe: araWorkRequest.size = ${araWorkRequest.size}  - " +
                                "MessageList.size =${it.size} - araCallId.size = ${araCallId.size}"
                    )
                    PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_MAIN)
                    // The notification is built on the UI thread through runOnUiThread.
                    applicationContext.runOnUiThread {
                        NotificationUtil(applicationContext).showSendSmsRetryNotification(
                            it.size,
                            0,
                            null,
                            "1",
                            araCallId.toTypedArray()
                        )
                    }
                    WorkManager.getInstance(applicationContext).enqueue(araWorkRequest)

                    // Only the first component of the returned status is used.
                    val (isScreenOn) = ScreenStateChecker.getScreenStatusWithLog(applicationContext)
                    // If the screen is off and locked, a wake is attempted. If it is off but
                    // unlocked, a wake notification is shown instead.
                    if (!isScreenOn) {
                        val (isScreenLocked) = ScreenStateChecker.getScreenLockStatus(applicationContext)
                        if (isScreenLocked) {
                            AppLog.info(
                                "SImpleActivity",
                                " - Попытка включить экран с workman 2 - "
                            )
                            ScreenStateChecker.wakeScreenIfLocked(applicationContext)
                        } else {
                            NotificationUtil(applicationContext).showWakeNotification()
                        }
                    }



                }
                AppLog.info(perfTag, " - subscribe 4 END SEND method - it.size = ${it.size}")

            }, ErrorLogConsumer)

    }

    /**
     * Final error handler: logs the message, prints the stack trace and reports the error under
     * the "WorkManagerForSms" tag.
     */
    object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            AppLog.info(perfTag, " - ERROR do work sub = ${it.message}")
            AppLog.info(
                "- DUBLINS -",
                " SEND obs.from(list).subscribe_error: it = ${it.message} "
            )
            it.printStackTrace()
            ErrorReporter.report("WorkManagerForSms", it)
        }
    }

    /**
     * Reports the error under the same tag as ErrorLogConsumer but does not print the stack trace.
     */
    object MapErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            AppLog.info(perfTag, " - Последний MAP - 1 - it size = ${it.message}")
            ErrorReporter.report("WorkManagerForSms", it)
        }
    }

    object AlwaysTruePredicate : Predicate<List<JournalCallEntry>> {
        override fun test(it: List<JournalCallEntry>): Boolean {
            return true
        }
    }

    /**
     * Returns false for an empty list.
     */
    object NotEmptyPredicate : Predicate<List<JournalCallEntry>> {
        override fun test(it: List<JournalCallEntry>): Boolean {
            return !it.isEmpty()
        }
    }

    /**
     * Keeps only calls older than 5 * 60 * 1000 = 300000 ms. The check is strict, so a call
     * exactly 300000 ms old is dropped. now is read again for each entry.
     */
    object FiveMinuteFilter : Function<List<JournalCallEntry>, List<JournalCallEntry>> {
        override fun apply(it: List<JournalCallEntry>): List<JournalCallEntry> {
            AppLog.info(logTag, "перед фильтром 5 МИНУТ it size = ${it.size}")
            val it2 = ArrayList<JournalCallEntry>(it.size)
            it.filterTo(it2, {
                val now = DateTime.now().millis
                AppLog.info(
                    logTag,
                    "фильтрация 5 МИНУТ - Date.Now = ${now} - it.time = ${it.timestamp} - data raznica = ${now - it.timestamp}"
                )
                return@filterTo (now - it.timestamp) > 5 * 60 * 1000
            })
            AppLog.info(logTag, "после фильтром 5 МИНУТ it size = ${it2.size}")
            return it2
        }
    }

    /**
     * With smsSendContacts true every entry passes. With it false, only entries whose isOutgoing
     * is false are kept.
     */
    class ContactFilter(private val smsSendContacts: Boolean) : Function<List<JournalCallEntry>, List<JournalCallEntry>> {
        override fun apply(it: List<JournalCallEntry>): List<JournalCallEntry> {
            AppLog.info(
                logTag,
                "перед фильтром контакт  не контакт it size = ${it.size}"
            )
            AppLog.info(
                perfTag,
                "перед фильтром контакт  не контакт it size = ${it.size}"
            )
            val it2 = ArrayList<JournalCallEntry>(it.size)
            it.filterTo(it2, {
                return@filterTo smsSendContacts || !it.isOutgoing
            })
            AppLog.info(
                logTag,
                "после фильтра контакт  не контакт it size = ${it2.size}"
            )
            AppLog.info(
                perfTag,
                "после фильтра контакт  не контакт it size = ${it2.size}"
            )
            return it2
        }
    }

    /**
     * Keeps only entries whose simSlot equals EventLogger.statusPending.
     */
    class NeedSendFilter : Function<List<JournalCallEntry>, List<JournalCallEntry>> {
        override fun apply(it: List<JournalCallEntry>): List<JournalCallEntry> {
            AppLog.info(logTag, "перед фильтром NEED_SEND it size = ${it.size}")
            AppLog.info(perfTag, "перед фильтром NEED_SEND it size = ${it.size}")
            val it2 = ArrayList<JournalCallEntry>(it.size)
            it.filterTo(it2, {
                AppLog.info(logTag, "фильтр NEED_SEND it status = ${it.simSlot}")

                return@filterTo (it.simSlot == EventLogger.statusPending)
            })
            AppLog.info(logTag, "после фильтра NEED_SEND it size = ${it2.size}")
            AppLog.info(perfTag, "после фильтра NEED_SEND it size = ${it2.size}")
            AppLog.info("- DUBLINS -", "после фильтра NEED_SEND it size = ${it2.size}")
            return it2
        }
    }

    /**
     * Returns an Observable over the argument. The constructor list is used only for the logged
     * size.
     */
    class ListToObservableFunction(private val list: List<JournalCallEntry>) : Function<List<JournalCallEntry>, Observable<JournalCallEntry>> {
        override fun apply(it: List<JournalCallEntry>): Observable<JournalCallEntry> {
            AppLog.info(perfTag, " - SEND flatmap  start from - it.size = ${list.size}")
            return Observable.fromIterable(it)
        }
    }

    /**
     * Builds the message for one journal entry with the WhatsApp pattern type.
     */
    object MessageSendFunction : Function<JournalCallEntry, Observable<SmsMessage2>> {
        override fun apply(it: JournalCallEntry): Observable<SmsMessage2> {
            return MessagesUtil.instanceLazy.createMessageFromJournal(
                it,
                PatternUtil.PatternType.whatsAppType
            )
        }
    }

    /**
     * Rejects messages whose category is null or empty.
     */
    object HasTextPredicate : Predicate<SmsMessage2> {
        override fun test(it: SmsMessage2): Boolean {
            return !it.category.isNullOrEmpty()
        }
    }

    /**
     * Passes the list through unchanged. The logged size is that of the constructor list, not of
     * the argument.
     */
    class ListSizeLogFunction(private val list: List<JournalCallEntry>) : Function<List<SmsMessage2>, List<SmsMessage2>> {
        override fun apply(it: List<SmsMessage2>): List<SmsMessage2> {
            return logListSize(it)
        }

        private fun logListSize(it: List<SmsMessage2>): List<SmsMessage2> {
            AppLog.info(perfTag, " - SEND flatmap  end from to list - it.size = ${list.size}")
            return it
        }
    }

    /**
     * Uses ListToObservableFunction, MessageSendFunction, HasTextPredicate and ListSizeLogFunction
     * in that order, starting from the whole journal list.
     */
    fun buildSendObservable(list: List<JournalCallEntry>): Observable<List<SmsMessage2>> {
        AppLog.info(perfTag, " - SEND start - list.size = ${list.size}")

        val j_ =
            Observable.just(list)
                .flatMap(ListToObservableFunction(list))
                .flatMap(MessageSendFunction)
                .filter(HasTextPredicate)
                .toList()
                .map(ListSizeLogFunction(list))
                .toObservable().subscribeOn(Schedulers.computation())

        return j_
    }

}
