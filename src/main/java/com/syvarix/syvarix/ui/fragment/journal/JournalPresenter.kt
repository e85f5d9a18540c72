/*
 * Loads the call journal for a view: it reads call log entries from a start time taken from a
 * preference, attaches a matching event summary to each call, filters outgoing calls, groups them
 * by calendar day and turns each group into a JournalItem with a summary and its calls as
 * sub-items. The mapping runs on the computation scheduler and the result reaches the view on the
 * main thread, where it is kept in callGroups for getGroupSummary. After subscribing, loadJournal
 * may also mark old calls as seen, without waiting for the journal result.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import com.syvarix.syvarix.base.DisposableHolder
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallSummary
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.data.calls.JournalItem
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.OldCallEventScheduler
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.CallLogUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.JournalSummarizer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime

class JournalPresenter(val view: JournalView) : DisposableHolder() {
    // Последний загруженный список групп звонков, используется в getGroupSummary.
    private var callGroups: List<JournalItem>? = null

    fun loadJournal(context: Context, showContacts: Boolean) {
        val events = EventLogger.instance.getEvents()
        // The start is midnight today minus (days - 1), where days comes from the preference or is
        // 3 when that is null; with 3 the window covers today and the two previous days. The also
        // block only logs the millis and passes them on unchanged.
        val calls=CallLogUtil(context).getCallsCount(
                DateTime.now().withTimeAtStartOfDay().minusDays((PrefHelper.instance.getJournalLoadingDays()?:3)-1).millis
                    .also {
                        AppLog.logger.error("GetCallsCount", " - getCallsCount journalPresenter DateTime.Now.millis = "+
                                DateTime.now().millis.toString()+ "DateTime.Now.millisOfDay = " + DateTime.now().millisOfDay.toString() +
                                "\n time Q = "+it.toString())
                        AppLog.logger.error("Test_perfomance", " - JournalPresenter - CallLogUtil - getCallsCount - time - " + it)
                    }
            )
    // Each map step feeds the next: calls with summaries, then the filtered list, then a
    // date-keyed map, then display items.
    add(calls
                .map(CallLogMapper(events?.filterNotNull()))
                .map(CallFilter(showContacts))
                .map(GroupByDate)
                .map(GroupsToList(context))
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ value: List<JournalItem> ->
                    // сохраняем список для дальнейшего использования
                    callGroups = value
                    // An empty result is still stored and shown as an empty list, and the progress
                    // is hidden. The empty view is shown only on error.
                    if (value.isNotEmpty()) {
                        view.showCalls(value)
                    } else {
                        view.showCalls(value)
                        view.hideProgress()
                    }
                },
                {throwable -> throwable?.printStackTrace()
                    // On error the view shows the empty state and callGroups keeps whatever it
                    // held before.
                    ErrorReporter.logError("JournalPresenter.loadJournal",throwable)
                view.showEmpty()
                }))
            val prefs  = PrefHelper.instance
        // This runs right after subscribing, not after loading; any exception from marking is
        // caught and only logged.
        if (prefs.isNeedSetSee()) {
         AppLog.logger.error("SetEventSeeForOldCall", "Установка ПРОСМОТРЕНо")
         try {
             OldCallEventScheduler(context).markOldCallsAsSeen()
         }   catch (e: Exception){
             AppLog.logger.error("SetEventSeeForOldCall", "ОШИБКА Установка ПРОСМОТРЕНо")
         }
        } else {
         AppLog.logger.error("SetEventSeeForOldCall", "Установка ПРОСМОТРЕНо НЕ трЕбуется")
        }
    }
    /**Возвращает сводку для группы звонков. */
    fun getGroupSummary(context: Context, i: Int): Pair<Int, String>? {
        // Returns null before the first successful load, and an index outside the last loaded list
        // makes get throw. The summary is recomputed from the group's sub-items.
        val group = callGroups?.get(i)
        return group?.let { JournalSummarizer.summarize(context, it.subItems.toList()) }
    }

    private class CallLogMapper(private val callSummaries: List<CallSummary>?) :
        Function<List<CallLogItem>, List<JournalCallEntry>> {
        override fun apply(items: List<CallLogItem>): List<JournalCallEntry>? {
            AppLog.logger.error("Test_perfomance", " - JournalPresenter - map - ")

            val jrnl = mutableListOf<JournalCallEntry>()
            // One entry per call in input order; its summary is the first one whose summaryKey
            // equals the call's callId, or null when none matches or no summaries were passed.
            items.forEach { currentItem ->
                jrnl.add(
                    JournalCallEntry(
                        currentItem,
                                callSummaries?.find {
                            currentItem.callId == it.summaryKey
                        }
                    )
                )
            }
            AppLog.logger.error("Test_perfomance", " - JournalPresenter - map jrnl list - ")
            return jrnl
        }
    }

    private class CallFilter(private val showContacts: Boolean) : Function<List<JournalCallEntry>, List<JournalCallEntry>> {
        override fun apply(items: List<JournalCallEntry>): List<JournalCallEntry> {
            val prefs  = PrefHelper.instance
            val isShowSentFileContactsInJournal= prefs.isShowWaFileSendedContact()
            AppLog.logger.error("TestNewFuture", " - Показывать контакты? = " + showContacts.toString() +" - - а созданные для отправки файла? = " + isShowSentFileContactsInJournal.toString() + " - ")
            // Incoming calls are always kept. An outgoing call is kept when showContacts is set,
            // or when the file-send preference is on and its message ends with " WhatsApp_Card",
            // ignoring case.
            return items.filter { call ->
                if (isShowSentFileContactsInJournal) {
                    if (call.isOutgoing) {
                        showContacts || call.message.endsWith(" WhatsApp_Card", true) || !call.isOutgoing
                    } else {
                        (showContacts || !call.isOutgoing)
                    }
                } else {
                    (showContacts || !call.isOutgoing)
                }
            }
        }
    }

    /**Группировка звонков по дате. Ключи будут единственными в рамках Map,
    а вот с значения коллекций Calls уже объединены в подгруппы*/
    private object GroupByDate : Function<List<JournalCallEntry>, Map<String, List<JournalCallEntry>>> {
        /**
         * groupBy keeps keys in order of first appearance, so day groups follow the order of the
         * incoming calls; calls with the same day name, day, month and year share one group.
         */
        override fun apply(items: List<JournalCallEntry>): Map<String, List<JournalCallEntry>> =
                items.groupBy { DateTime(it.timestamp).toString("EE dd MMMM yyyy") }
    }

    /**Конвертирует сгруппированные по дате звонки в удобный к отображению вид*/
    private class GroupsToList(private val context: Context) :
            Function<Map<String, List<JournalCallEntry>>, List<JournalItem>> {
        override fun apply(grouped: Map<String, List<JournalCallEntry>>): List<JournalItem> {
            val list = grouped.toList()
            val groupsList = mutableListOf<JournalItem>()
            // One item is added per iteration, so groupsList[i] is the item just created for this
            // date and receives all of its calls as sub-items.
            list.forEachIndexed { i, item ->
                val (date, calls) = item
                val counter = JournalSummarizer.summarize(context, item.second)
                groupsList.add(JournalItem(date, counter))
                calls.forEach { groupsList[i].addSubItem(it) }
            }
            println("dummy " + groupsList.size)
            return groupsList
        }
    }

}
