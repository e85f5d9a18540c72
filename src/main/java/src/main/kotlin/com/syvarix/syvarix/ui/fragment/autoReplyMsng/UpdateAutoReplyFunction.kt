package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Function
import io.realm.Realm

class UpdateAutoReplyFunction(private val reply: AutoReplyInstruments.AutoReplyRule2) : Function<AutoReplyInstruments.AutoReplyRule2, Unit> {
    /**
     * The argument is unused; only the constructor reply's uuid, paired with "id", shapes the
     * query.
     */
    override fun apply(it: AutoReplyInstruments.AutoReplyRule2) {
        Realm.getDefaultInstance().use { realm ->
            val schedule = realm.where(AutoReplyInstruments.AutoReplyRule2::class.java)
            schedule.equalTo("id", reply.uuid)
            // The nullable cast admits null, which UpdateAutoReplyTransaction skips.
            val autoReplyRule = schedule.findFirst() as AutoReplyInstruments.AutoReplyRule2?
            realm.executeTransaction(UpdateAutoReplyTransaction(autoReplyRule))
        }
    }
}
