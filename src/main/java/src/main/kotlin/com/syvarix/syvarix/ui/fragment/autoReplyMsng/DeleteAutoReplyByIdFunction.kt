package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function
import io.realm.Realm

// Removes the stored auto-reply rule whose id matches the emitted string.
object DeleteAutoReplyByIdFunction : Function<String, Unit> {
    override fun apply(it: String) {
        Realm.getDefaultInstance().use { realm ->
            val schedule = realm.where(AutoReplyRule2::class.java).equalTo("id", it)
            // The id condition is added before findAll(), so matches holds only the requested rule.
            val matches = schedule.findAll()

            realm.executeTransaction(DeleteAutoReplyTransaction(matches))
        }
    }
}
