/*
 * Clears a pending status on recent call-log entries when call-log permission is granted. One Rx
 * chain loads the call log from the start of a day window and pairs each entry with the first
 * CallSummary whose summaryKey equals its callId. It then updates pending entries on the
 * computation scheduler, collects them, and clears a preference flag on the main thread. Events
 * are read from EventLogger once, before the chain starts.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallSummary
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.CallLogUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.PermissionChecker
import io.reactivex.Observable
import org.joda.time.DateTime
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OldCallEventScheduler(private var context: Context) {
	
	fun markOldCallsAsSeen() {
		
		val permissionChecker = PermissionChecker(context)
		if (permissionChecker.canReadCallLog()) {
			val eventLogger = EventLogger.instanceLazy
			val events: List<CallSummary?>? = eventLogger.events
			// Falls back to 3 days when the stored value is null.
			var period: Int = PrefHelper.instance.journalLoadingDays ?: 3
			val needShowName: Boolean = PrefHelper.instance.isSmsSendContacts()
			
			// Грузим журнал и сопоставляем каждой записи Event с тем же идентификатором звонка
			val callLogUtil = CallLogUtil(context)
			val endDate = DateTime.now().withTimeAtStartOfDay()
			// The pre-decrement makes the window cover period days including today: with 3,
			// startDate is midnight two days before today's midnight.
			val startDate = endDate.minusDays(--period)
			
			Observable.just(
					callLogUtil.getCallsCount(startDate.millis)
			        .map { journal_list: List<CallLogItem> ->
				        AppLog.e(tag, "jornal_list size 1 = ")
				        val list = ArrayList<JournalCallEntry>()
				        for (journal in journal_list) {
					        val callId = journal.callId
					        // Linear search per entry; an entry with no matching summary, or a
					        // null events list, gets a null event.
					        val event = events?.firstOrNull { it?.summaryKey == callId }
					        list.add(JournalCallEntry(journal, event))
				        }
				        AppLog.e(tag, "jornal_list size 2 = ${list.size}")
				        list
			        }
			        .flatMap { it: List<JournalCallEntry> ->
						AppLog.e(tag, "Установка ПРОСМОТРЕНО 1 it size = ")
						Observable.fromIterable(it).subscribeOn(Schedulers.computation())
					}
					            .map { jce: JournalCallEntry ->
						            if (jce.simSlot == EventLogger.statusPending) {
							            EventLogger.instanceLazy.logEvent(jce.phoneNumber, EventLogger.statusTimeout, "")
							            jce.simSlot = EventLogger.statusTimeout
						            }
						            jce
					            }
					            .toList()
					            .subscribeOn(Schedulers.computation())
					            .observeOn(AndroidSchedulers.mainThread())
					            .subscribe({ it: List<JournalCallEntry?> ->
						            AppLog.e(tag, "Установка ПРОСМОТРЕНО 2 ")
						            // Cleared on success even for an empty list, so within this
						            // method the flag stays set only when permission is missing or
						            // the chain fails.
						            PrefHelper.instance.setBooleanValue(PrefHelper.Key.KEY_NEED_SET_SEE, false)
						            if (it.isNotEmpty()) {
							            AppLog.e(tag, "it.size = ${it.size}")
						            }
						            else {
							            AppLog.e(tag, "it.size = empty")
						            }
					            }
							, { t ->
								t?.printStackTrace()
								ErrorReporter.logError("WorkManager.loadJournal", t)
							})
			)
		}
		else {
			AppLog.e(tag, " - Установка ПРОСМОТРЕНО невозможна, требуется разрешение - ")
		}
	}
	
	companion object  {
		private const val TAG: String = "SetEventSeeForOldCall"
		val tag: String
			get() = TAG
	}
}
