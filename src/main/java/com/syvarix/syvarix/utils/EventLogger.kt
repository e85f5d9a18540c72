package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.data.calls.CallSummary
import io.realm.Realm

class EventLogger private constructor() {

    /**
     * Each event gets its own write transaction. The Realm instance is closed when `use` exits.
     */
    private fun saveEvent(callSummary: CallSummary) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction(Realm.Transaction { realm.copyToRealmOrUpdate(callSummary) })
        }
    }

    fun logEvent(callId: String, count: Int, note: String? = null) {
        val callSummary = CallSummary()
        callSummary.summaryKey = callId
        callSummary.count = count
        callSummary.note = note
        AppLog.logger.info("Test_perfomance_Immortal"," - Add Event - status = ${callSummary.count} - callId = $callId - error = $note")
        saveEvent(callSummary)
    }

    @get:JvmName("eventsValue") val events get() = getEvents()

    fun getEvents(): List<CallSummary?>? {
        return Realm.getDefaultInstance().use { realm ->
            realm.copyFromRealm(realm.where(CallSummary::class.java)
                    .findAll())
        }
    }

    private object Holder {
        val instance = EventLogger()
    }

    /**
     * These are distinct codes and are not sequential. logEvent logs its count argument under the
     * label "status".
     */
    companion object {
        val statusPending: Int = 23
        val statusActive: Int = 24
        val statusEnded: Int = 25
        val statusTimeout: Int = 28
        val statusFailed: Int = 26
        val statusAdded  : Int = 12
        val statusNone   : Int = 0
        val statusCancelled: Int = 27
        val statusRemoved: Int = 14

        /**
         * Created on first access. `lazy` is synchronized by default, so all threads get the same
         * instance.
         */
        val instance: EventLogger by lazy {
            Holder.instance
        }

        // Call forms used across the app.
        @get:JvmName("instanceLazyValue") val instanceLazy get() = instance
        @JvmName("getInstanceFun") fun getInstance() = instance
        fun getInstanceLazy() = instance
        @JvmName("getStatusNoneFun") fun getStatusNone() = statusNone
        /** Status of a journal row that has no event yet: still to send (the planner and the journal's send set take pending rows). */
        fun defaultSimSlot() = statusPending
        /** An ad-signed limit notice is logged like the other grey "other" rows: none + the note. */
        val adSignEventType: Int get() = statusNone
        /** JournalSummarizer.summarize(.., bStart = true) gives its notification text with pending. */
        val typeDayStat: Int get() = statusPending
    }
}
