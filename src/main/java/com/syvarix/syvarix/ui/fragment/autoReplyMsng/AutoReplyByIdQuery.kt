/*
 * Looks up the first AutoReplyRule2 whose id field equals replyId and emits it once as a flagged
 * pair, either (1, rule) or (0, null).
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.realm.Realm

internal class AutoReplyByIdQuery (private val replyId: String) : Function<Realm, Observable<Pair<Int, AutoReplyRule2?>>> {


    // The first value is 1 when the rule was found, 0 otherwise
    override fun apply(t: Realm): Observable<Pair<Int, AutoReplyRule2?>> {
        val ruleRealm = t.where(AutoReplyRule2::class.java)
        ruleRealm.equalTo("id", replyId)
        val rule: AutoReplyRule2? = ruleRealm.findFirst()
        // The managed object is copied out so it outlives the Realm instance that supplied it.
        val ruleCh: AutoReplyRule2? = if (rule != null) t.copyFromRealm(rule) else null
        return if (ruleCh != null) {
            Observable.just(Pair(1, ruleCh))
        } else {
            Observable.just(Pair(0, ruleCh))
        }
    }
}
