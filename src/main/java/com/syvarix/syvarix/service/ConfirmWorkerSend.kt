package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.data.calls.JournalItem
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.CallLogUtil
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.JournalFilter
import com.syvarix.syvarix.utils.JournalSummarizer
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.runOnUiThread
import org.joda.time.DateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.CountDownLatch

class ConfirmWorkerSend(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun onStopped() {
        super.onStopped()
    }


    override fun doWork(): Result {
        AppLog.info(TAG, "Do Work Pause")

        for (l in 0..0) {
            AppLog.info(TAG, "Do Work Play")
        }

        var jornal_list: List<JournalItem>? = null
        val events = EventLogger.instanceLazy.events

        // A null journalLoadingDays falls back to a three-day window.
        val days = PrefHelper.instance.journalLoadingDays ?: 3
        val isSendContacts = PrefHelper.instance.isSmsSendContacts
        var setSended: MutableList<JournalCallEntry>? = null
        val latch = CountDownLatch(1)

        // The window starts at midnight (days - 1) days back, so it covers today plus the previous
        // days. For example, days = 3 loads today and the two days before it. A null setting falls
        // back to 3.
        Observable.just(
            CallLogUtil(applicationContext)
                .getCallsCount(
                    DateTime.now()
                        .withTimeAtStartOfDay()
                        .minusDays(days - 1)
                        .millis, true
                )
                .map(object : Function<List<CallLogItem>, List<JournalCallEntry>> {
                    override fun apply(call_list: List<CallLogItem>): List<JournalCallEntry>? {
                        val entries = call_list.map { call ->
                            val summary = events?.find {
                                call.callId == it?.summaryKey
                            }

                            JournalCallEntry(call, summary)
                        }

                        AppLog.info(TAG, "jornal_list size = " + entries.size)

                        return entries
                    }
                })
                .map(object : Function<List<JournalCallEntry>, List<JournalCallEntry>> {
                    @Throws(Exception::class)
                    override fun apply(entries: List<JournalCallEntry>): List<JournalCallEntry>? {
                        AppLog.info(
                            TAG,
                            "перед фильтром контакт  не контакт it size = " + entries.size
                        )

                        // When isSendContacts is true, every entry passes. Otherwise only entries
                        // whose isOutgoing is false are kept.
                        val list = entries.filter { entry ->
                            isSendContacts || !entry.isOutgoing
                        }

                        AppLog.info(TAG, "после фильтра контакт  не контакт it size = " + list.size)

                        return list
                    }
                })
                .map(object : Function<List<JournalCallEntry>, List<JournalCallEntry>> {
                    @Throws(Exception::class)
                    override fun apply(entries: List<JournalCallEntry>): List<JournalCallEntry>? {
                        AppLog.info(
                            TAG,
                            "перед фильтром ПРефикс it size = " + entries.size
                        )

                        val list = entries.filter { entry ->
                            val isAllowed =
                                JournalFilter().checkPrefixCallSmsItem(entry, applicationContext, false)
                            AppLog.info(
                                TAG,
                                "фильтр ПРефикс bool= " + isAllowed.toString() +
                                        " it number = " + entry?.sender
                            )
                            isAllowed
                        }

                        AppLog.info(TAG, "после фильтра ПРефикс it size = " + list.size)

                        return list
                    }
                })
                .map(object : Function<List<JournalCallEntry>, List<JournalCallEntry>> {
                    @Throws(Exception::class)
                    override fun apply(entries: List<JournalCallEntry>): List<JournalCallEntry>? {
                        AppLog.info(
                            TAG,
                            "перед фильтром NEED_SEND it size = " + entries.size
                        )
                        // setSended is kept outside the chain so the grouping step further down
                        // can pass these same pending entries to send(). Only entries whose
                        // simSlot equals EventLogger.statusPending are kept.
                        setSended = entries.filter { entry ->
                            entry.simSlot == EventLogger.statusPending
                        }.toMutableList()

                        AppLog.info(
                            TAG,
                            "после фильтра NEED_SEND it size = " + setSended?.size
                        )

                        return setSended
                    }
                })
                .map(object : Function<List<JournalCallEntry>, Map<String?, List<JournalCallEntry>>> {
                    @Throws(Exception::class)
                    override fun apply(entries: List<JournalCallEntry>): Map<String?, List<JournalCallEntry>>? {
                        AppLog.info(
                            TAG,
                            "перед группировкой it size = " + entries.size
                        )

                        // mutableMapOf keeps insertion order, so the day groups come out in the
                        // order their first entry appears.
                        val map = mutableMapOf<String?, MutableList<JournalCallEntry>>()

                        entries.forEach { entry ->
                            val dateKey = DateTime(entry.timestamp).toString("EE dd MMMM yyyy")
                            val entries = map.getOrPut(dateKey, { mutableListOf() })

                            entries.add(entry)
                        }

                        return map
                    }
                })
                .map(object : Function<Map<String?, List<JournalCallEntry>>, List<JournalItem>> {
                    @Throws(Exception::class)
                    override fun apply(__it: Map<String?, List<JournalCallEntry>>): List<JournalItem>? {


                        val list = mutableListOf<JournalItem>()

                        // Exactly one JournalItem is added per group, just before that group's
                        // sub-items. This means list[i] is always the item created in the same
                        // pass.
                        for ((i, pair) in __it.toList().withIndex()) {

                            val date = pair.first
                            val summary =
                                JournalSummarizer.summarize(applicationContext, pair.second)

                            list.add(JournalItem(date!!, summary))

                            for (journalCallEntry in pair.second) {
                                list[i].addSubItem(journalCallEntry)
                            }
                        }


                        AppLog.info(TAG, " data size = " + list.size)

                        // send() gets the pending entries from the NEED_SEND step, not the grouped
                        // JournalItem list. It runs here, after grouping has finished.
                        setSended?.let { send(it) }

                        println("dummy " + list.size)

                        return list
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { latch.countDown() }
                .subscribe(object : Consumer<List<JournalItem>> {
                    override fun accept(it: List<JournalItem>) {

                        jornal_list = it

                        if (!it.isEmpty()) {
                            AppLog.info(TAG, "it.size = " + it.size)
                        } else {
                            AppLog.info(TAG, "it.size = empty")
                        }


                    }
                }, object : Consumer<Throwable?> {
                    override fun accept(it: Throwable?) {
                        it?.printStackTrace()
                        ErrorReporter.report("WorkManager.loadJournal", it!!)
                    }
                })
        )
        latch.await()
        AppLog.debug(TAG, "doWork: end")

        return Result.success()

    }

    fun send(list: List<JournalCallEntry>) {

        val smsList = ArrayList<SmsMessage2>();
        val config = ConfigUtil.instance.config?.getContactText(PatternUtil.PatternType.smsType)
        // Without contact text in the config, nothing is built and no work is enqueued.
        if (config != null) {

            Observable.just(list)
                .map(object : Function<List<JournalCallEntry>, List<SmsMessage2>> {
                    override fun apply(list: List<JournalCallEntry>): List<SmsMessage2>? {

                        for (s1 in list) {

                            val msg: SmsMessage2 = SmsMessage2()
                            PatternUtil
                                .instance
                                .loadPattern(s1.spanSize, PatternUtil.PatternType.smsType)
                                .subscribe(object :
                                    Consumer<SmsPattern?> {
                                    override fun accept(__it: SmsPattern?) {
                                        if (__it != null) {

                                            // The SMS text is the pattern text followed by the
                                            // contact text. It is set only when a non-null pattern
                                            // arrives.
                                            msg.category = (__it.text +
                                                    ConfigUtil.instance
                                                        .config?.getContactText(
                                                        PatternUtil.PatternType.smsType
                                                    ))

                                            val __phone: String? =
                                                ConfigUtil.instance.config?.getAdUrl()
                                            // A non-empty adUrl replaces the contact-text suffix
                                            // set just above.
                                            if (__phone != null && !__phone.isEmpty()) {
                                                msg.category = (__it.text + __phone)
                                            }

                                        }
                                    }
                                }, object :
                                    Consumer<Throwable?> {
                                    override fun accept(__it: Throwable?) {
                                        __it!!.printStackTrace()
                                    }
                                })


                            // These field assignments are what the request data reads back later.
                            // tag is sent as KEY_NUMBER, locale as KEY_CALLID and title as
                            // KEY_NAME.
                            msg.setTag(s1.sender)
                            msg.locale = (s1.phoneNumber)
                            msg.title = (s1.message)
                            msg.extra2 = (s1.simName)
                            // The message is added whether or not the pattern callback set
                            // category.
                            smsList.add(msg)

                        }

                        return smsList
                    }
                })
                .subscribe(object : Consumer<List<SmsMessage2>?> {
                    override fun accept(list: List<SmsMessage2>?) {

                        val cont = list?.size

                        var araCallId = ArrayList<String>()

                        list?.forEach {
                            // araCallId holds every call id in list order. It feeds both the
                            // per-request tail arrays and the notification.
                            araCallId.add(it.locale)
                            AppLog.info(
                                TAG,
                                " call_id =" + it.locale + " number = " + it.title
                            )
                        }

                        // The counter goes up once per batch, even when the list is empty or null.
                        PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_CONFIRM)

                        var idcontas = 1

                        // mill is raised by 5 before each request is built, so the delays are 10,
                        // 15, 20 seconds and so on. This keeps the sends 5 seconds apart.
                        var mill = 5

                        var ara = 1

                        list?.forEach {
                            mill += 5

                            // Each request gets the call ids that come after its own. With ids [a,
                            // b, c], the first request gets [b, c], the second gets [c] and the
                            // third gets an empty array, because copyOfRange(size, size) is empty.
                            var mo =
                                araCallId.toTypedArray().copyOfRange(ara, araCallId.size)

                            ara += 1

                            // idcontas is the 1-based position of this message in the batch, and
                            // KEY_ALL_COUNT is the batch size. Together they let each send know
                            // its place in the batch.
                            val d = Data.Builder()
                                .putInt("KEY_IDCOUNT", idcontas)
                                .putString("KEY_NUMBER", it.tag)
                                .putString("KEY_NAME", it.title)
                                .putString("KEY_TEXT", it.category)
                                .putString("KEY_ID", it.uuid)
                                .putInt("KEY_ALL_COUNT", cont!!)
                                .putString("KEY_CALLID", it.locale)
                                .putString("KEY_FROMSIM", it.extra)
                                .putBoolean("KEY_FROM_PUSH", it.isVisible)
                                .putBoolean("KEY_FROM_PUSHNEW", it.isSynced)
                                .putLong("KEY_CREATED", it.timestamp)
                                .putStringArray("KEY_ARA_CALLID", mo)
                                .build()

                            idcontas += 1

                            AppLog.info(
                                TAG, "call_id " + it.locale + " - " +
                                        "aray call_id = " + mo.toString() +
                                        " - aray fo workpl size = " + mo.size
                            )

                            val s = OneTimeWorkRequest.Builder(SendSMSConfirm::class.java)
                                .setInitialDelay(mill.toLong(), TimeUnit.SECONDS)
                                .setInputData(d)
                                .addTag("WorkManager_SendSMS").build()

                            WorkManager.getInstance(applicationContext)
                                .enqueue(s)

                        }

                        // The notification is built on the main thread. It uses the batch size and
                        // all call ids collected above.
                        applicationContext.runOnUiThread {
                            val _notificationUtil =
                                NotificationUtil(applicationContext)
                            _notificationUtil.showSendNotification(
                                list!!.size, 0, null,
                                "1", araCallId.toTypedArray()
                            )
                        }

                    }

                }, object : Consumer<Throwable?> {
                    override fun accept(__it: Throwable?) {
                        __it!!.printStackTrace()
                    }
                })
        }
    }

    companion object {
        val TAG = "WorkManagerForSms_Confirm"

    }

}
