package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function
import io.realm.Realm

// Removes every stored auto-reply rule; the emitted string is not used.
object DeleteAutoReplyByIdFunction : Function<String, Unit> {
    override fun apply(it: String) {
        Realm.getDefaultInstance().use { realm ->
            val schedule = realm.where(AutoReplyRule2::class.java)
            // No condition is added before findAll(), so matches is not narrowed by any id.
            val matches = schedule.findAll()

            realm.executeTransaction(DeleteAutoReplyTransaction(matches))
        }
    }
}
