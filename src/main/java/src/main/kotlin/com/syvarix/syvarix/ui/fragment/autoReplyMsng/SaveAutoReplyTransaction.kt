/*
 * Writes the stored rule in a synchronous transaction on a Realm that use closes, ignoring the
 * emitted Int.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function
import io.realm.Realm

class SaveAutoReplyTransaction(private val reply: AutoReplyRule2) : Function<Int, Boolean> {
    override fun apply(it: Int): Boolean {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r -> r.copyToRealmOrUpdate(reply) }
        }
        // Reached only after the commit; a failing transaction throws before this return.
        return true
    }
}
