/*
 * Loads every AutoReplyRule2 whose sAuthorNumber equals the given number and copies the results
 * out of Realm as detached objects. It emits them once, paired with 0 when nothing matched or with
 * 1 otherwise.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.realm.Realm

class RepliesByNumberQuery(private val authorNumber: String) : Function<Realm, Observable<Pair<Int, List<AutoReplyRule2>>>> {
    override fun apply(it: Realm): Observable<Pair<Int, List<AutoReplyRule2>>> {
        val replies = it.where(AutoReplyRule2::class.java)
            .equalTo("sAuthorNumber", authorNumber)
            .findAll()
            ?.let { results -> it.copyFromRealm(results) }
            ?: emptyList()
        return if (replies.isEmpty()) {
            Observable.just(0 to replies)
        } else {
            Observable.just(1 to replies)
        }
    }
}
