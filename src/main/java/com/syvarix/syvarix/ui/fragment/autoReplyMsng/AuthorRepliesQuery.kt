/*
 * Queries Realm for every AutoReplyRule2 whose sAuthorReplyId equals the given id. It emits a
 * single flagged pair that wraps an unmanaged copy of the matches.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.realm.Realm

internal class AuthorRepliesQuery (private val authorReplyId: String) : Function<Realm, Observable< Pair<Int, List<AutoReplyRule2>>>> {

    // The first value is 1 when at least one rule was found, 0 otherwise
    override fun apply(realmC: Realm): Observable<Pair<Int, List<AutoReplyRule2>>> {
        val ruleRealm = realmC.where(AutoReplyRule2::class.java)
        ruleRealm.equalTo("sAuthorReplyId", authorReplyId)
        val rule = ruleRealm.findAll()
        // copyFromRealm detaches the results, so the list stays usable after the Realm passed in
        // is closed.
        val resultRules = if (rule != null) realmC.copyFromRealm(rule) else null
        val listA = resultRules ?: listOf()
        return if (listA.isEmpty()) {
            Observable.just(Pair(0, listA))
        } else {
            Observable.just(Pair(1, listA))
        }
    }

}
