/*
 * Builds a day-grouped journal of recent calls and queues one delayed SMS work request per call
 * entry that passes the filters. doWork pulls calls from CallLogUtil and pairs each with a logged
 * event. It then narrows the list by direction, prefix and pending status, groups what remains by
 * day and hands the pending entries to scheduleSend. scheduleSend turns those entries into
 * SmsMessage2 objects, enqueues a staggered SendSMSSelectPatternForAll job for each one and posts
 * a notification. doWork blocks on a latch until the reactive chain finishes, so the worker does
 * not return before the work is enqueued.
 */
package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.model.SmsMessage2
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
import io.reactivex.Observable
import org.jetbrains.anko.runOnUiThread
import org.joda.time.DateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.CountDownLatch
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SelectPatternForAllWorker ( context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun onStopped() {
        super.onStopped()
    }
    override fun doWork(): ListenableWorker.Result {
        AppLog.logger.info(TAG, "Do Work Pause")
        // Bumps the persisted run counter for this worker before any loading, so the count grows
        // even when loading fails.
        PrefHelper.instance.        incrementIntValue(PrefHelper.Key.KEY_COUNT_WORKMAN_SELECT_PATTERN)
        AppLog.logger.info(TAG, "Do Work Play")

        var journal_data: List<JournalItem>? = null
        var send_list:MutableList<JournalCallEntry>? = null
        val events_list = EventLogger.instanceLazy.events
        val is_contact = PrefHelper.instance.isSmsSendContacts()
        // Counts today as one of the loading days: with the default of 3 the window starts at
        // midnight two days ago, so it covers today and the two days before.
        val loading_days = (PrefHelper.instance.journalLoadingDays ?: 3) - 1
        val b_context = applicationContext
        // Released by doFinally once the chain below finishes, whether it completes or fails.
        val latch = CountDownLatch(1)
        // Each call is paired with the first event whose summaryKey equals its callId, or with
        // null when there is no such event.
        CallLogUtil(b_context).getCallsCount(DateTime.now().withTimeAtStartOfDay().minusDays(loading_days).millis, true)
                .map { it.map { call -> JournalCallEntry(call, events_list?.find { call.callId == it?.summaryKey }) } .also { AppLog.logger.info(TAG, "jornal_list size = ${it.size}") } }
                .map{ AppLog.logger.info(TAG, "перед фильтром контакт  не контакт it size = ${it.size}")
                    // Outgoing entries are dropped unless the contacts setting read above is on;
                    // incoming entries always pass.
                    it.filter { is_contact || !it.isOutgoing }
                       .also { AppLog.logger.info(TAG, "после фильтра контакт  не контакт it size = ${it.size}") }
                }
                .map{ AppLog.logger.info(TAG, "перед фильтром ПРефикс it size = ${it.size}")
                    // Each entry must pass JournalFilter's prefix check, called with false as its
                    // last argument.
                    it.filter { entry -> JournalFilter().checkPrefixCallSmsItem(entry, applicationContext, false).also{
                                                                AppLog.logger.info(TAG, "фильтр ПРефикс bool= ${it} it number = ${entry?.sender}")
                }}.also { AppLog.logger.info(TAG, "после фильтра ПРефикс it size = ${it.size}") }
                 }
                .map { AppLog.logger.info(TAG, "перед фильтром NEED_SEND it size = ${it.size}")
                    // Only entries whose simSlot equals EventLogger.statusPending go on. A copy of
                    // this list is kept in send_list for scheduleSend after the grouping steps.
                    it.filter{ it.simSlot == EventLogger.statusPending}.also { send_list = it.toMutableList()
                    AppLog.logger.info(TAG, "после фильтра NEED_SEND it size = ${send_list?.size}") }
                }
                .map{ AppLog.logger.info(TAG, "перед группировкой it size = ${it.size}")
                    // Groups by a formatted day string, so entries with the same calendar day fall
                    // into one JournalItem, which gets a JournalSummarizer summary and each entry
                    // as a sub-item.
                    it.groupBy{DateTime(it.timestamp).toString("EE dd MMMM yyyy")}
                }
                 .map{ it.toList().map { stringListPair ->
                     JournalItem(
                                     stringListPair.first,
                                             JournalSummarizer.summarize(b_context, stringListPair.second)).also { item ->
                                         stringListPair.second.forEach{ bindingKey->
                                             item.addSubItem(bindingKey)
                                         }
                                     }
                                 } .also {
                                     AppLog.logger.info(TAG, " data size = ${it.size}")
                                     // Scheduling happens inside the map, on the computation
                                     // scheduler, before the result reaches the subscriber. An
                                     // empty pending list still reaches scheduleSend and enqueues
                                     // nothing.
                                     if(send_list != null) {
                                         scheduleSend(send_list as List<JournalCallEntry>)
                                     }
                                     println("dummy ${it.size}")
                                 }
                     }
                .subscribeOn( Schedulers.computation() )
                .observeOn( AndroidSchedulers.mainThread() )
                .doFinally { latch.countDown() }
                .subscribe(
                {
                    // Keeps the grouped items in a local that is never read again; the worker's
                    // result does not depend on it.
                    journal_data = it
                    if (it.isNotEmpty()) {
                        AppLog.logger.info(TAG, "it.size = ${it.size}")
                    } else {
                        AppLog.logger.info(TAG, "it.size = empty")
                    }

                },
                {
                    it?.printStackTrace()
                    // An error is reported and swallowed, so doWork still returns success.
                    ErrorReporter.reportHandledException("WorkManager.loadJournal", it)
                }
        )
        // Blocks the worker thread until the chain ends, since delivery is switched to the main
        // thread.
        latch.await()
        AppLog.logger.debug(TAG, "doWork: end")
        return ListenableWorker.Result.success()
    }

     /**
      * Builds one SmsMessage2 per entry and enqueues a SendSMSSelectPatternForAll request for
      * each. Nothing is sent or scheduled unless the config has contact text for the SMS pattern
      * type.
      */
     fun scheduleSend(list: List<JournalCallEntry> ) {
        val smsList = ArrayList<SmsMessage2>()

        if(ConfigUtil.instanceLazy.config?.getContactText(PatternUtil.PatternType.smsType) != null) {
            Observable.just(list)
                .map {
                    it.forEach {
                        val msg = SmsMessage2()
                        // Every message gets the same text from this worker's input data, or an
                        // empty string when the key is missing.
                        msg.category = inputData.getString("KEY_MESSAGE_TEXT") ?: ""
                        msg.tag = it.sender
                        msg.locale = it.phoneNumber
                        msg.title = it.message
                        msg.extra = it.simName
                        smsList.add(msg)
                    }
                    smsList
                }
                .subscribe(
                        { messages ->
                            val all_count = messages?.size
                            // Holds each message's locale, which is set from the entry's
                            // phoneNumber, in queue order. It is used for the per-job arrays and
                            // the notification.
                            val aray_for_workpl = ArrayList<String>()
                            messages?.forEach {
                                aray_for_workpl.add(it.locale)

                                AppLog.logger.info(
                                        TAG,
                                        " call_id =" + it.locale + " number = " + it.title
                                )
                            }

                            messages?.apply {
                                // Raised by 5 before each enqueue, so the jobs start 10, 15, 20
                                // seconds and so on after enqueueing.
                                var delay: Long = 5
                                var idcount = 0
                                var idcount_fromMess = 1

                                // For three messages, idcount runs 1, 2, 3 and the arrays passed
                                // on are [l1, l2], [l2] and empty. The last slice is
                                // copyOfRange(3, 3), which is valid and empty.
                                for (i in 0 until this.size) {
                                    val smsMessage = this[i]
                                    delay = delay + 5
                                    idcount++

                                    // call ids of the messages queued after this one
                                    val str1 = aray_for_workpl.toTypedArray().copyOfRange(
                                            idcount_fromMess,
                                            aray_for_workpl.size
                                    )
                                    idcount_fromMess++
                                    AppLog.logger.info(
                                            TAG,
                                            "call_id " + smsMessage.locale + " - aray call_id = " + str1.toString() + " - aray fo workpl size = " + str1.size
                                    )

                                    // uuid, isVisible, isSynced and timestamp are not set in this
                                    // method, so whatever SmsMessage2 holds by default is passed
                                    // to the send job.
                                    val data =
                                            Data.Builder().apply {
                                                putInt("KEY_IDCOUNT", idcount)
                                                putInt("KEY_ALL_COUNT", all_count!!)
                                                putString("KEY_NUMBER", smsMessage.tag)
                                                putString("KEY_NAME", smsMessage.title)
                                                putString("KEY_TEXT", smsMessage.category)
                                                putString("KEY_ID", smsMessage.uuid)
                                                putString("KEY_CALLID", smsMessage.locale)
                                                putString("KEY_FROMSIM", smsMessage.extra)
                                                putBoolean("KEY_FROM_PUSH", smsMessage.isVisible)
                                                putBoolean("KEY_FROM_PUSHNEW", smsMessage.isSynced)
                                                putLong("KEY_CREATED", smsMessage.timestamp)
                                                putStringArray("KEY_ARA_CALLID", str1)
                                            }.build()
                                    // The shared tag lets all jobs queued by this method be looked
                                    // up or cancelled together.
                                    val request = OneTimeWorkRequest.Builder(SendSMSSelectPatternForAll::class.java)
                                            .setInitialDelay(delay, TimeUnit.SECONDS)
                                            .setInputData(data)
                                            .addTag("WorkManager_SendSMS")
                                            .build()
                                    WorkManager.getInstance(applicationContext)
                                            .enqueue(request)
                                }
                            }
                            // The notification is posted on the UI thread with the message count
                            // and every locale, once the loop has enqueued all jobs.
                            applicationContext.runOnUiThread {
                                NotificationUtil(applicationContext).showSendSmsRetryNotification(
                                        messages!!.size,
                                        0,
                                        null,
                                        "1",
                                        aray_for_workpl.toTypedArray()
                                )
                            }
                        }, {
                    it.printStackTrace()
                    ErrorReporter.reportHandledException("WorkManager.scheduleSend", it)
                }
                )
        }
    }

    companion object Nested{
        val TAG = "WorkManagerForSms_SelectPatternForAll"
    }
}
