/*
 * Ignores the emitted list and writes the constructor's replies in one synchronous transaction,
 * inserting or updating each one by primary key.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function
import io.realm.Realm

class SaveListToRealmFunction(
    private val replies: List<AutoReplyRule2>
) : Function<List<AutoReplyRule2>, Pair<Int, Boolean>> {
    override fun apply(it: List<AutoReplyRule2>): Pair<Int, Boolean> {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r -> r.copyToRealmOrUpdate(replies) }
        }
        // A fixed pair, reached only after the commit.
        return Pair(1, true)
    }
}
