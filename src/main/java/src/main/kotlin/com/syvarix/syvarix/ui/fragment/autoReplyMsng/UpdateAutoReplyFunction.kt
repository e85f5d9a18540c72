/*
 * Looks up the first stored rule whose id equals reply.uuid and deletes it in a synchronous
 * transaction; the emitted rule is ignored.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function
import io.realm.Realm

class UpdateAutoReplyFunction(private val reply: AutoReplyRule2) : Function<AutoReplyRule2, Unit> {
    override fun apply(it: AutoReplyRule2) {
        Realm.getDefaultInstance().use { realm ->
            val schedule = realm.where(AutoReplyRule2::class.java)
            schedule.equalTo("id", reply.uuid)
            // With no match this is null, and the transaction then does nothing.
            val autoReplyRule = schedule.findFirst() as AutoReplyRule2?
            realm.executeTransaction(UpdateAutoReplyTransaction(autoReplyRule))
        }
    }
}
