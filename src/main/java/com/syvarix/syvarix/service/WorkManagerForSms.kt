/*
 * Reads today's calls from the call log, narrows them through a chain of RxJava stages and turns
 * the survivors into messages. Depending on a stored mode, it either enqueues delayed send workers
 * or shows notifications. doWork checks three gates, then starts one of two pipelines:
 * getCallAndSendSms for SMS, or getCallAndSendWA for the messenger path when the messenger
 * fallback is on. Both pipelines subscribe on the computation scheduler and deliver on the main
 * thread. SendErrorHandler turns an upstream error into an empty list, and SubscribeErrorHandler
 * reports errors raised in the consumer. The nested private classes are the stateless stages, each
 * shared through a companion instance.
 */
package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.model.SmsMessage2 as SmsMessage
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.CallLogUtil
import com.syvarix.syvarix.utils.ChatReaderUtils
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ContactListManagerUtils
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.JournalFilter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.OneSignalCheckDubleUtils
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.PermissionChecker
import com.syvarix.syvarix.utils.ScreenStateChecker
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.runOnUiThread
import org.joda.time.DateTime
import java.util.concurrent.TimeUnit

/**
 * WorkManager calls doWork on its background thread. The pipelines it starts run asynchronously
 * and are not awaited, so the Result reflects only the gate checks and the background tasks.
 */
class WorkManagerForSms(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Stopping the worker does not reach the Rx subscriptions, which are held only in local vals
     * inside getCallAndSendSms and getCallAndSendWA.
     */
    override fun onStopped() {
        super.onStopped()
    }

    companion object {
        /**
         * logTag tags the worker's general log lines. perfTag tags the numbered trace steps ("map
         * 1" to "map 5", "subscribe 1" to "subscribe 4"), so one run's stages can be followed in
         * order, and ListEndLogger reuses it.
         */
        val logTag = "WorkManagerForSms"
        val perfTag = "WWrkPerf"
    }

    override fun doWork(): Result {
      with (AppLog.logger) {
          info(logTag, "Do Work Pause")
          info(perfTag, " - Do Work - ")
          info("- DUBLINS -", " - Do Work Pause - id = $id - ")
          // needAd is true only when a config is loaded and it returns non-null AD text, so a
          // missing config stops the run as well. sms_ad is later passed to the messenger path as
          // the ads text to append.
          var serviceApp = PrefHelper.instance.getServiceFlag(PrefHelper.Key.SERVICE_RUN)
          var sms_ad = ConfigUtil.instanceLazy.config?.getContactText(PatternUtil.PatternType.AD.key)
          var needAd = sms_ad != null
          info(perfTag, " - Do Work - serviceRun = $serviceApp - bAd = $needAd - ad = $sms_ad - ")

          // Without call log permission the run still ends as success below, so WorkManager will
          // not retry it.
          val permission = PermissionChecker(applicationContext).hasCallLogPermission()
          if (!permission)
              info("SetEventSeeForOldCall", " - Journal FRG ошибка imgBtnContact on " + "- presenter?.loadJournal, требуется доступ к журналу - ")
          // All three gates must hold. For example, with the service on and ad text present but
          // permission missing, the worker returns success without reading the call log.
          if (!(serviceApp && needAd && permission)) {
              debug(logTag, "doWork: end Service off")
              return Result.success()
          }
          info(logTag, "Do Work Play")

          // Проверяем режим: если включен переключатель, отправляем в мессенджер
          val sendLimitChecker = SendLimitChecker
          // With the fallback enabled, only modes 3 and 6 start the messenger pipeline. Any other
          // mode sends nothing, and the SMS path is not tried in its place.
          if (sendLimitChecker.isMessengerFallbackEnabled()) {
        val mode = PrefHelper.instance.sendToMessengerInt
        if (mode == 3 || mode == 6) {
            getCallAndSendWA(sms_ad)
        }
          } else {
        // Обычная логика для SMS
        getCallAndSendSms()
          }

          // This runs right after the pipeline is subscribed, not after it finishes. Exceptions
          // here are reported and swallowed, so the worker still returns success.
          try {
              runBackgroundTasks()
          } catch (e: Exception) {
              debug(logTag, " - doWork: Exception = $e")
              ErrorReporter.report(logTag, e)
          }

          debug(logTag, "doWork: end")

          // Every path returns success, so failures inside the asynchronous pipelines never
          // trigger WorkManager's retry.
          return Result.success()
      }
    }

    /**
     * Выполняет фоновые задачи: очистка истории, проверка дублей
     */
    private fun runBackgroundTasks() {
        // If clearOldDialogs throws, checkDuplicates is skipped, and the exception reaches the
        // catch in doWork.
        ChatReaderUtils(applicationContext).clearOldDialogs()
        OneSignalCheckDubleUtils.DuplicateChecker.instance.checkDuplicates()
    }

    /**
     * SMS pipeline. Events are read once at the start, so events logged while the pipeline runs
     * are not seen by the event filter. Messages are dispatched by the SMS send mode read when the
     * result arrives.
     */
    fun getCallAndSendSms(){
        val events = EventLogger.instance.getEvents()
        val isContactsOnly = PrefHelper.instance.isSmsSendContacts()
        // The lower time bound is local midnight of the current day; minusDays(0) leaves it
        // unchanged. For example, a run at 15:20 passes 00:00 of that same date to getCallsCount.
        val time = DateTime.now().withTimeAtStartOfDay().minusDays(0).millis
        AppLog.logger.info("GetCallsCount", " - getCallsCount workManMain DateTime.Now.millis = ${DateTime.now().millis}" + "DateTime.Now.millisOfDay = ${DateTime.now().millisOfDay}" + "\n time Q = $time" );
        AppLog.logger.info(perfTag," - Do Work - obs.just -")
        // The first map applies three filters in order: blacklist, then isNewClientLogged, then
        // removal of any call whose callId matches an event's summaryKey. If events is null, the
        // event check passes every call.
        val compoDisposable = CallLogUtil(applicationContext).getCallsCount(time, true)
                .map { call_list ->
                    AppLog.logger.info(perfTag," - map 1 - call_list.size = ${call_list?.size} - ")
                    val journal = mutableListOf<JournalCallEntry>().apply {
                        AppLog.logger.info(logTag,"call_list size до блеклиста = ${call_list?.size}")
                        AppLog.logger.info("- DUBLINS -", " - Do Work Pause - call_list.size = ${call_list?.size} - ")
                        val filtered_call_list_black = call_list.filter { cl -> BlackListUtil.instanceLazy.isCallNotInBlackList(cl, applicationContext, false) }//обрабатываем номера не в черном списке
                        AppLog.logger.info(perfTag," - map 2 - filter Black list .size = ${filtered_call_list_black?.size} - ")
                        val filtered_call_list_messages_already_sent = filtered_call_list_black!!.filter { cl -> MessagesUtil.getInstanceLazy().isNewClientLogged(cl, applicationContext, false) }//обрабатываем номера которым еще не отправляли
                        AppLog.logger.info(perfTag," - map 3 - filter MessageUtil list .size = ${filtered_call_list_messages_already_sent?.size} - ")
                        val call_list_not_sett_scenario = filtered_call_list_messages_already_sent!!.filter { call -> events?.find { call.callId == it?.summaryKey } == null } // фильтруем звонки с событиями
                        AppLog.logger.info(perfTag," - map 4 - filter Event list .size = ${call_list_not_sett_scenario?.size} - ")
                        // Every call left here has already failed to match an event, so this
                        // lookup yields null and each JournalCallEntry is built without an event,
                        // as long as events has not changed meanwhile.
                        call_list_not_sett_scenario.forEach { call ->
                            val event = events?.find { call.callId == it?.summaryKey }
                            add(JournalCallEntry(call, event))
                        }
                    }
                    AppLog.logger.info(perfTag," - map 5 - journal.size = ${journal?.size} - ")
                    AppLog.logger.info(logTag,"jornal_list size после блеклиста = ${journal.size}")
                    journal
                }
        .map (StaleCallsDateFilter.instance)
        .map(ContactFilter(isContactsOnly))
        .map {
            // Third map, after the stale-call filter (older than five minutes) and the contact
            // filter. A new JournalFilter is made for each entry, and only entries that pass
            // checkPrefixCallSmsItem are kept.
            AppLog.logger.info(logTag, "перед фильтром ПРефикс it size = ${it.size}")
            AppLog.logger.info(perfTag, "перед фильтром ПРефикс it size = ${it.size}")
            val result = mutableListOf<JournalCallEntry>()
            it.forEach { entry ->
                val bool = JournalFilter().checkPrefixCallSmsItem(entry, applicationContext, false)
                AppLog.logger.info(logTag, "фильтр ПРефикс bool= " + bool.toString() + " it number = ${entry.sender}")
                if (bool) result.add(entry)
            }
            AppLog.logger.info(logTag, "после фильтра ПРефикс it size = ${result.size}")
            AppLog.logger.info(perfTag, "после фильтра ПРефикс it size = ${result.size}")
            result
        }
        .map(NeedSendStatusFilter(null))
        .filter(AcceptAllListFilter.instance)
        .filter(NonEmptyListFilter.instance)
        .flatMap {
            // Reached only with a non-empty list. When the filters leave nothing,
            // NonEmptyListFilter drops the list and the stream completes without calling the
            // consumer, so no counter is incremented and no notification is shown.
            AppLog.logger.info(perfTag, " - Последний MAP - 1 - it size = ${it.size}")
            AppLog.logger.info(perfTag, " - Последний MAP - 2 - установка ПРОСМОТРЕНО - it size = ${it.size}")
            createSmsObservableFromIterable(it)
        }
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorReturn(SendErrorHandler.instance)
        .subscribe ( object : Consumer<List<SmsMessage>> {
            // Runs on the main thread. After an upstream error, SendErrorHandler delivers an empty
            // list, so only the log lines run and nothing is sent.
            override fun accept(it: List<SmsMessage>) {
                AppLog.logger.info(perfTag, " - subscribe 1 SEND method- it.size = ${it.size}")
                AppLog.logger.info("WorkManagerForSms", " после нового - subscribe - создания сообщений - кол-во = ${it.size.toString()}")
                // The send mode is read when the result arrives, not when doWork started.
                val sendMode = PrefHelper.instance.getSmsSendModeInt()
                val MessageList: List<SmsMessage> = it
                // The delay starts at 10 s and grows by 5 s before each request is built, so
                // message n waits 10+5n seconds. For three messages the delays are 15, 20 and 25
                // s.
                var commandTimeOut: Long = 10L
                val MessagesCount: Int = MessageList.size
                // Call ids are held in the message's locale field. They are collected in delivery
                // order and used both for the notifications and for each request's list of
                // remaining ids.
                val araCallId: MutableList<String> = mutableListOf()
                MessageList.forEach {
                    araCallId.add(it.locale)
                    AppLog.logger.info("WorkManagerForSms", " call_id =${it.locale} number = ${it.title}")
                }
                val ad_url : String? = ConfigUtil.instanceLazy.config?.getAdUrl()
                val araWorkRequest: MutableList<OneTimeWorkRequest> = mutableListOf()
                AppLog.logger.info(perfTag, " - subscribe 2 SEND method- it.size = ${it.size}")
                MessageList.forEachIndexed { idx, m ->
                    commandTimeOut += 5
                    // Holds the ids after the current message. With ids [a, b, c], idx 0 gives [b,
                    // c] and idx 2 gives an empty array; idx+1 never exceeds the size, so the
                    // range is always valid.
                    val ListForWorkPlaner = araCallId.toTypedArray().copyOfRange(idx+1, araCallId.size)
                    // The ad URL follows a blank line when it is non-empty. For example, "Hi" with
                    // URL u becomes "Hi\n\nu"; a null or empty URL leaves the text unchanged.
                    val message = if (!ad_url.isNullOrEmpty()) m.category + "\n\n$ad_url" else m.category
                    // The keys map message fields for WorkManagerSendSMS: tag is the number, title
                    // the name, uuid the id, locale the call id and extra the SIM. KEY_IDCOUNT is
                    // 1-based, out of KEY_ALL_COUNT.
                    val smsData = Data.Builder()
                            .putInt("KEY_IDCOUNT", idx + 1)
                            .putInt("KEY_ALL_COUNT", MessagesCount)
                            .putString("KEY_NUMBER", m.tag)
                            .putString("KEY_NAME", m.title)
                            .putString("KEY_TEXT", message)
                            .putString("KEY_ID", m.uuid)
                            .putString("KEY_CALLID", m.locale)
                            .putString("KEY_FROMSIM", m.extra)
                            .putBoolean("KEY_FROM_PUSH", m.visible)
                            .putBoolean("KEY_FROM_PUSHNEW", m.synced)
                            .putLong("KEY_CREATED", m.timestamp)
                            .putStringArray("KEY_ARA_CALLID", ListForWorkPlaner)
                            .build()
                    AppLog.logger.info("WorkManagerForSms", "call_id ${m.locale} - aray call_id = $ListForWorkPlaner - aray fo workpl size = ${ListForWorkPlaner.size.toString()}")
                    // Each request carries its own delay and the shared tag, so the batch can be
                    // queried or cancelled as a group. Enqueueing the list submits independent
                    // requests, not a chain, so they run by their delays.
                    val sendSmsWorkManager = OneTimeWorkRequestBuilder<WorkManagerSendSMS>()
                            .setInitialDelay(commandTimeOut, TimeUnit.SECONDS)
                            .setInputData(smsData)
                            .addTag("WorkManager_SendSMS")
                            .build()
                    araWorkRequest.add(sendSmsWorkManager)
                }
                AppLog.logger.info(perfTag, " - subscribe 3 SEND method- araWorkRequest.size = ${araWorkRequest.size}")
                // Requests are built for every mode but enqueued only in modes 1 and 6. Modes 3
                // and 4 show notifications that carry the call ids instead. The counter is
                // incremented once per non-empty delivery, whatever the mode, including unmatched
                // modes.
                if (MessageList.count() > 0) {
                    AppLog.logger.info("- DUBLINS -", " SEND obs.from(list).subscribe: araWorkRequest.size = ${araWorkRequest.size} " + " - MessageList.size =${MessageList.size} - araCallId.size = ${araCallId.size}")
                    PrefHelper.instance.incrementCount(PrefHelper.Key.KEY_COUNT_WORKMAN_MAIN)
                    when (sendMode) {
                        1 -> {
                            // Only logs; the consumer is already on the main thread because of
                            // observeOn.
                            applicationContext.runOnUiThread {
                                AppLog.logger.info(perfTag, " - runOnUiThread - MessageList.size = ${MessageList.size} - araCallId.size = ${araCallId.size}")
                            }
                            WorkManager.getInstance(applicationContext).enqueue(araWorkRequest)
                        }
                        4 -> {
                            // In mode 4, one message is shown directly in a message notification;
                            // several messages produce a planned-select notification with the
                            // count and all call ids.
                            if (MessageList.size == 1) {
                                NotificationUtil(applicationContext).showMessageNotification(MessageList.first(), null, 0)
                            } else
                                NotificationUtil(applicationContext).showPlannedSelectNotification(MessageList.size, araCallId.toTypedArray())
                        }
                        3 -> {
                            NotificationUtil(applicationContext).showAlarmNotification(MessageList.size, araCallId.toTypedArray())
                        }
                        6 -> {
                            WorkManager.getInstance(applicationContext).enqueue(araWorkRequest)
                        }
                    }
                }
                AppLog.logger.info(perfTag, " - subscribe 4 END SEND method - it.size = ${it.size}")
            }
        }, SubscribeErrorHandler.instance)
    }

    // Получение звонков и отправка сообщений через мессенджер
    fun getCallAndSendWA(ads: String?){
        // Messenger pipeline, built like the SMS one but with different stages:
        // isNewClientNotified, StaleCallsFilter, NonContactFilter, checkPrefixCallMessengerItem,
        // NeedSendFilter, and messages built with the messenger pattern through
        // createSmsObservable. `ads` is the AD text checked in doWork.
        val events = EventLogger.instance.getEvents()
        val isContactsOnly = PrefHelper.instance.isSmsSendContacts()
        // Same bound as the SMS path: local midnight of the current day.
        val time = DateTime.now().withTimeAtStartOfDay().minusDays(0).millis
        AppLog.logger.info("GetCallsCount", " - getCallsCount workManMain DateTime.Now.millis = ${DateTime.now().millis}" + "DateTime.Now.millisOfDay = ${DateTime.now().millisOfDay}" + "\n time Q = $time" );
        AppLog.logger.info(perfTag," - Do Work - obs.just -")
        val disposeGetCallAndSendWa = CallLogUtil(applicationContext).getCallsCount(time, true)
                .map { call_list ->
                    AppLog.logger.info(perfTag," - map 1 - call_list.size = ${call_list?.size} - ")
                    val journal = mutableListOf<JournalCallEntry>().apply {
                        AppLog.logger.info(logTag,"call_list size до блеклиста = ${call_list?.size}")
                        AppLog.logger.info("- DUBLINS -", " - Do Work Pause - call_list.size = ${call_list?.size} - ")
                        val filtered_call_list_black = call_list.filter { cl -> BlackListUtil.instanceLazy.isCallNotInBlackList(cl, applicationContext, false) }//обрабатываем номера не в черном списке
                        AppLog.logger.info(perfTag," - map 2 - filter Black list .size = ${filtered_call_list_black?.size} - ")
                        // Here the already-sent check uses isNewClientNotified rather than
                        // isNewClientLogged, so the two paths keep separate sent records only if
                        // those methods differ.
                        val filtered_call_list_messages_already_sent = filtered_call_list_black!!.filter { cl -> MessagesUtil.getInstanceLazy().isNewClientNotified(cl, applicationContext, false) }//обрабатываем номера которым еще не отправляли
                        AppLog.logger.info(perfTag," - map 3 - filter MessageUtil list .size = ${filtered_call_list_messages_already_sent?.size} - ")
                        val call_list_not_sett_scenario = filtered_call_list_messages_already_sent!!.filter { call -> events?.find { call.callId == it?.summaryKey } == null } // фильтруем звонки с событиями
                        AppLog.logger.info(perfTag," - map 4 - filter Event list .size = ${call_list_not_sett_scenario?.size} - ")
                        call_list_not_sett_scenario.forEach { call ->
                            val event = events?.find { call.callId == it?.summaryKey }
                            add(JournalCallEntry(call, event))
                        }
                    }
                    AppLog.logger.info(perfTag," - map 5 - journal.size = ${journal.size} - ")
                    AppLog.logger.info(logTag,"jornal_list size после блеклиста = ${journal.size}")
                    journal
                }
                .map (StaleCallsFilter.instance)
                .map(NonContactFilter(isContactsOnly))
                .map {
                    AppLog.logger.info(logTag, "перед фильтром ПРефикс it size = ${it.size}")
                    AppLog.logger.info(perfTag, "перед фильтром ПРефикс it size = ${it.size}")
                    val result = mutableListOf<JournalCallEntry>()
                    it.forEach { entry ->
                        val bool = JournalFilter().checkPrefixCallMessengerItem(entry, applicationContext, false)
                        AppLog.logger.info(logTag, "фильтр ПРефикс bool= " + bool.toString() + " it number = ${entry.sender}")
                        if (bool) result.add(entry)
                    }
                    AppLog.logger.info(logTag, "после фильтра ПРефикс it size = ${result.size}")
                    AppLog.logger.info(perfTag, "после фильтра ПРефикс it size = ${result.size}")
                    result
                }
                .map(NeedSendFilter(null))
                .filter(AcceptAllFilter.INSTANCE)
                .filter(NonEmptyListFilter2.instance)
                .flatMap{
                    AppLog.logger.info(perfTag, " - Последний MAP - 1 - it size = ${it.size}")
                    AppLog.logger.info(perfTag, " - Последний MAP - 2 - установка ПРОСМОТРЕНО - it size = ${it.size}")
                    createSmsObservable(it)
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(SendErrorHandler.instance)
                .subscribe({
                    AppLog.logger.info((perfTag), " - subscribe 1 SEND method- it.size = ${it.size}")
                    AppLog.logger.info("WorkManagerForSms", " после нового - subscribe - создания сообщений - кол-во = ${it.size.toString()}")
                    // Re-reads the same setting that doWork checked for 3 or 6, so a change in
                    // between decides which branch runs.
                    val sendMode = PrefHelper.instance.sendToMessengerInt
                    val MessageList: List<SmsMessage> = it
                    val MessagesCount: Int = MessageList.size
                    val araCallId: MutableList<String> = mutableListOf()
                    MessageList.forEach {
                        araCallId.add(it.locale)
                        AppLog.logger.info("WorkManagerForSms", " call_id =${it.locale} number = ${it.title}")
                    }
                    val ad_url : String? = ConfigUtil.instanceLazy.config?.getAdUrl()
                    val araWorkRequest: MutableList<WorkRequest> = mutableListOf()
                    AppLog.logger.info((perfTag), " - subscribe 2 SEND method- it.size = ${it.size}")
                    // Only mode 6 builds work requests. In mode 3, no requests are built, and only
                    // the alarm notification with the call ids is shown.
                    if(sendMode == 6){
                        MessageList.forEachIndexed { idx, m ->
                            val ListForWorkPlaner = araCallId.toTypedArray().copyOfRange(idx+1, araCallId.size)
                            // The message is changed in place before its request is built: flags
                            // first, then the text is extended and reformatted.
                            m.apply {
                                setArchived(true)
                                setBlocked(true)
                                // When the message has attachments, the number is first added to
                                // contacts if missing, then a copy with empty text, read set and
                                // the same uuid, tag and title is queued before the full message.
                                // Both requests share idx+1 and the same remaining-id list. A null
                                // tag throws here; the subscriber routes that to
                                // SubscribeErrorHandler, which abandons the rest of the batch and
                                // the enqueue.
                                if(hasAttachments()) {
                                    if (!ContactListManagerUtils(applicationContext).hasContact(tag!!)) {
                                        ContactListManagerUtils(applicationContext).addToContacts(tag!!, false, uuid, false)
                                    }
                                    val smsData = SmsMessage()
                                    smsData.uuid = uuid
                                    smsData.isBlocked = isBlocked
                                    smsData.tag = tag
                                    smsData.title = title
                                    smsData.read = true
                                    smsData.category = ""
                                    val sendSmsWorkManager = SendMessengerUtils(applicationContext).createWorkRequest(smsData, idx + 1, MessagesCount, ListForWorkPlaner)
                                    araWorkRequest.add(sendSmsWorkManager)
                                }
                                // The ad text, then the ad URL, are each appended after a blank
                                // line. For example, "Hi" + "Promo" + u gives "Hi\n\nPromo\n\nu".
                                // NonEmptyTextFilter upstream guarantees category is non-null, so
                                // the `!!` below holds.
                                if (!ads.isNullOrEmpty()) category = category + "\n\n$ads"
                                if (!ad_url.isNullOrEmpty()) category = category + "\n\n$ad_url"
                                val sendLimit = SendLimitChecker
                                // The starred flag is set only when auto-send is enabled; the
                                // other flags are set for every message.
                                if (sendLimit.isAutoSendEnabled()) {
                                    setStarred(true)
                                }
                                setBlocked(true)
                                setArchived(true)
                                setDelivered(true)

                                // Strips every U+200B already in the text, so the only zero-width
                                // spaces left are the ones appendZeroWidthSpace adds.
                                category = category!!.replace("\u200B", "")
                                category = sendLimit.appendZeroWidthSpace(category!!)

                                // Built after the text and flags are final, so this request
                                // follows any attachment copy queued above for the same message.
                                val sendSmsWorkManager = SendMessengerUtils(applicationContext).createWorkRequest(m, idx + 1, MessagesCount, ListForWorkPlaner)
                                araWorkRequest.add(sendSmsWorkManager)
                            }
                        }
                    }
                    AppLog.logger.info((perfTag), " - subscribe 3 SEND method- araWorkRequest.size = ${araWorkRequest.size}")
                    // For a non-empty delivery, the counter is incremented and the screen check
                    // runs for every mode, including mode 3 and unmatched values.
                    if (MessageList.count() > 0) {
                        AppLog.logger.info("- DUBLINS -", " SEND obs.from(list).subscribe: araWorkRequest.size = ${araWorkRequest.size} " + " - MessageList.size =${MessageList.size} - araCallId.size = ${araCallId.size}")
                        PrefHelper.instance.incrementCount(PrefHelper.Key.KEY_COUNT_WORKMAN_MAIN)
                        when (sendMode) {
                            6 -> {
                                applicationContext.runOnUiThread {
                                    AppLog.logger.info(perfTag, " - runOnUiThread - MessageList.size = ${MessageList.size} - araCallId.size = ${araCallId.size}")
                                }
                                WorkManager.getInstance(applicationContext).enqueue(araWorkRequest)
                            }
                            3 -> {
                                NotificationUtil(applicationContext).showAlarmNotification(MessageList.size, araCallId.toTypedArray())
                            }
                        }
                        // проверяем состояние экрана
                        val screenStatus = ScreenStateChecker.getScreenStatusWithLog(applicationContext)
                        val screenIsOn: Boolean = screenStatus.first as Boolean
                        if (!screenIsOn) {
                            val screenLockStatus = ScreenStateChecker.getScreenLockStatus(applicationContext)
                            val screenIsLocked = screenLockStatus.first as Boolean
                            if(screenIsLocked) {
                                AppLog.logger.info("SImpleActivity", " - Попытка включить экран с workman sms - ")
                                ScreenStateChecker.wakeScreenIfLocked(applicationContext)
                            } else {
                                NotificationUtil(applicationContext).showUnlockNotification()
                            }
                        }
                    }
                    AppLog.logger.info((perfTag), " - subscribe 4 END SEND method - it.size = ${it.size}")
                }, SubscribeErrorHandler.instance)
    }

    /**
     * just(list) emits once, and ListToObservable ignores that emission and re-emits the captured
     * list's entries. Each entry becomes messenger-pattern messages, messages with empty text are
     * dropped, and the rest are collected into one list. ListEndLogger logs the counts, and the
     * list is returned unchanged.
     */
    fun createSmsObservable(list: List<JournalCallEntry>): Observable<List<SmsMessage>> {
        AppLog.logger.info(perfTag, " - SEND start - list.size = ${list.size}")
        return Observable.just(list)
                .flatMap(ListToObservable(list))
                .flatMap(CallToMessages.INSTANCE)
                .filter(NonEmptyTextFilter.instance)
                .toList()
                .toObservable()
                .map(ListEndLogger(list))
                .subscribeOn(Schedulers.computation())
    }

    /**
     * Each entry becomes one message through createMessageFromJournal. Entries whose message text is
     * null or empty are dropped before the list is collected.
     */
    fun createSmsObservableFromIterable(list: List<JournalCallEntry>): Observable<List<SmsMessage>> {
        // Unlike createSmsObservable, this applies no scheduler or end logging, so the inner
        // stream is subscribed on whichever thread emitted the call list.
        AppLog.logger.info(perfTag, " - SEND start - list.size = ${list.size}")
        return Observable.fromIterable(list)
                .flatMap(CallToMessagesDefault.INSTANCE)
                .filter(NonEmptyTextFilter2.INSTANCE)
                .toList()
                .toObservable()
    }

// --------------------- Filters ---------------------

    private class StaleCallsDateFilter : Function<MutableList<JournalCallEntry>, MutableList<JournalCallEntry>> {
        override fun apply(t: MutableList<JournalCallEntry>): MutableList<JournalCallEntry> {
            // Keeps calls more than 300000 ms (five minutes) old, with the clock read for each
            // entry. For a call at 12:00:00, a run at 12:04 drops it (240000 ms) and a run at
            // 12:06 keeps it (360000 ms).
            val _t = t.filter { DateTime.now().millis - it.timestamp > 300000L }.toMutableList()
            AppLog.logger.info("StaleCallsDateFilter", "t.size = $_t")
            return _t
        }

        companion object {
            /**
             * The stage is stateless, so one shared instance serves every run.
             */
            val instance: StaleCallsDateFilter = StaleCallsDateFilter()
        }
    }

    /**
     * Same five-minute rule as StaleCallsDateFilter, used by the messenger pipeline.
     */
    private class StaleCallsFilter : Function<MutableList<JournalCallEntry>, MutableList<JournalCallEntry>> {
        override fun apply(t: MutableList<JournalCallEntry>): MutableList<JournalCallEntry> {
            val _t = t.filter { DateTime.now().millis - it.timestamp > 300000L }.toMutableList()
            AppLog.logger.info("StaleCallsFilter", "t.size = $_t")
            return _t
        }

        companion object {
            val instance: StaleCallsFilter = StaleCallsFilter()
        }
    }

    /**
     * When the flag is set, only entries with isOutgoing true are kept; otherwise the same list is
     * returned unchanged.
     */
    private class ContactFilter(val isContactsSendOnly: Boolean) : Function<MutableList<JournalCallEntry>, MutableList<JournalCallEntry>> {
        override fun apply(t: MutableList<JournalCallEntry>): MutableList<JournalCallEntry> {
            return if (isContactsSendOnly) t.filter { it.isOutgoing }.toMutableList()
            else t
        }
    }

    /**
     * Inverse of ContactFilter: when the flag is set, entries with isOutgoing true are removed;
     * otherwise the list passes unchanged.
     */
    private class NonContactFilter(val isContactsSendOnly: Boolean) : Function<MutableList<JournalCallEntry>, MutableList<JournalCallEntry>> {
        override fun apply(t: MutableList<JournalCallEntry>): MutableList<JournalCallEntry> {
            return if (isContactsSendOnly) t.filter { !it.isOutgoing }.toMutableList()
            else t
        }
    }

    /**
     * Keeps only entries whose simSlot equals EventLogger.statusPending; all others are dropped
     * before any message is built.
     */
    private class NeedSendStatusFilter(val isContactsSendOnly: SmsMessage?) : Function<MutableList<JournalCallEntry>, MutableList<JournalCallEntry>> {
        override fun apply(t: MutableList<JournalCallEntry>): MutableList<JournalCallEntry> {
            val list = t.filter { it.simSlot == EventLogger.statusPending }.toMutableList()
            AppLog.logger.info("NeedSendStatusFilter", "NeedSendStatusFilter t.size = $list")
            return list
        }
    }

    /**
     * Same pending-status rule as NeedSendStatusFilter, used by the messenger pipeline.
     */
    private class NeedSendFilter(val isContactsSendOnly: SmsMessage?) : Function<MutableList<JournalCallEntry>, MutableList<JournalCallEntry>> {
        override fun apply(t: MutableList<JournalCallEntry>): MutableList<JournalCallEntry> {
            val list = t.filter { it.simSlot == EventLogger.statusPending }.toMutableList()
            AppLog.logger.info("NeedSendFilter", "NeedSendFilter t.size = $list")
            return list
        }
    }

    /**
     * Rejecting an empty list ends the stream without an emission, so the consumer sees an empty
     * list only through the error path.
     */
    private class NonEmptyListFilter : Predicate<MutableList<JournalCallEntry>> {
        override fun test(t: MutableList<JournalCallEntry>): Boolean {
            return t.isNotEmpty()
        }

        companion object {
            val instance: NonEmptyListFilter = NonEmptyListFilter()
        }
    }

    /**
     * Same emptiness check as NonEmptyListFilter, used by the messenger pipeline.
     */
    private class NonEmptyListFilter2 : Predicate<MutableList<JournalCallEntry>> {
        override fun test(t: MutableList<JournalCallEntry>): Boolean {
            return t.isNotEmpty()
        }

        companion object {
            val instance = NonEmptyListFilter2()
        }
    }

    /**
     * Logs each message, then rejects a null or empty category, so no empty message reaches the
     * consumer.
     */
    private class NonEmptyTextFilter : Predicate<SmsMessage> {
        override fun test(t: SmsMessage): Boolean {
            AppLog.logger.info("NonEmptyTextFilter", "t = $t")
            return !t.category.isNullOrEmpty()
        }

        companion object {
            val instance = NonEmptyTextFilter()
        }
    }

    /**
     * Same test as NonEmptyTextFilter without the logging; the explicit null check makes the `!!`
     * safe to evaluate.
     */
    private class NonEmptyTextFilter2 : Predicate<SmsMessage> {
        override fun test(t: SmsMessage): Boolean {
            return t.category != null && t.category!!.isNotEmpty()
        }

        companion object {
            val INSTANCE = NonEmptyTextFilter2()
        }
    }

    /**
     * Passes every list, so this stage never changes what flows downstream.
     */
    private class AcceptAllListFilter : Predicate<MutableList<JournalCallEntry>> {
        override fun test(t: MutableList<JournalCallEntry>): Boolean {
            return true
        }

        companion object {
            val instance = AcceptAllListFilter()
        }
    }

    /**
     * Like AcceptAllListFilter, accepts any list.
     */
    private class AcceptAllFilter : Predicate<MutableList<JournalCallEntry>> {
        override fun test(t: MutableList<JournalCallEntry>): Boolean {
            return true
        }

        companion object {
            val INSTANCE = AcceptAllFilter()
        }
    }

// --------------------- Mappers ---------------------

    private class ListToObservable(private val list: List<JournalCallEntry>) : Function<List<JournalCallEntry>, ObservableSource<JournalCallEntry>> {
        /**
         * Ignores the emitted argument t and emits the list captured at construction.
         * createSmsObservable passes the same list to both, so the entries match.
         */
        override fun apply(t: List<JournalCallEntry>): ObservableSource<JournalCallEntry> {
            return Observable.fromIterable(list)
        }
    }

    /**
     * Builds messages from an entry using the messenger pattern type.
     */
    private class CallToMessages : Function<JournalCallEntry, ObservableSource<SmsMessage>> {
        override fun apply(t: JournalCallEntry): ObservableSource<SmsMessage> {
            return MessagesUtil.instance.createMessageFromJournal(t, PatternUtil.PatternType.whatsAppType)
        }

        companion object {
            val INSTANCE = CallToMessages()
        }
    }

    /**
     * Builds messages with createMessageFromJournal's default pattern, for the SMS pipeline.
     */
    private class CallToMessagesDefault : Function<JournalCallEntry, ObservableSource<SmsMessage>> {
        override fun apply(t: JournalCallEntry): ObservableSource<SmsMessage> {
            return MessagesUtil.instance.createMessageFromJournal(t)
        }

        companion object {
            val INSTANCE = CallToMessagesDefault()
        }
    }


    /**
     * Passes the message list through unchanged and logs entry counts against distinct senders.
     * For example, five entries from three numbers log "5 - 3".
     */
    private class ListEndLogger(private val list: List<JournalCallEntry>) : Function<List<SmsMessage>, List<SmsMessage>> {
        override fun apply(t: List<SmsMessage>): List<SmsMessage> {
            AppLog.logger.info(perfTag, " - SEND end - list.size = ${list.size}- finish for all - it.size = ${t.size} ")
            val temp = list.distinctBy { it.sender }.size
            AppLog.logger.info(perfTag, "${list.size} - $temp")
            return t
        }
    }

// --------------------- Error Handler ---------------------

    private class SubscribeErrorHandler : Consumer<Throwable> {
        /**
         * Receives errors that reach the subscriber, including exceptions thrown inside the
         * consumer body, which then stops handling that batch.
         */
        override fun accept(t: Throwable) {
            AppLog.logger.debug("SubscribeErrorHandler", " - SubscribeErrorHandler: Error Syb = ${t.toString()}")
            ErrorReporter.report("SubscribeErrorHandler", t)
        }

        companion object {
            val instance = SubscribeErrorHandler()
        }
    }

    /**
     * Replaces any upstream error with an empty list, so the consumer runs once with nothing to
     * send and the stream then completes instead of failing.
     */
    private class SendErrorHandler : Function<Throwable, MutableList<SmsMessage>> {
        override fun apply(t: Throwable): MutableList<SmsMessage> {
            AppLog.logger.debug("SendErrorHandler", " - SendErrorHandler: Error = ${t.toString()}")
            ErrorReporter.report("SendErrorHandler", t)
            return mutableListOf()
        }

        companion object {
            val instance = SendErrorHandler()
        }
    }
}
