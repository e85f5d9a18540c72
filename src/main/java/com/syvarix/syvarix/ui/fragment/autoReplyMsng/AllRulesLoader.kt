/*
 * Emits every stored auto-reply rule from the given Realm as one unmanaged list, or an empty list
 * if the query gives null.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.realm.Realm

private object AllRulesLoader : Function<Realm, Observable<MutableList<AutoReplyRule2>>> {
    override fun apply(t: Realm): Observable<MutableList<AutoReplyRule2>> {
        val query = t.where(AutoReplyRule2::class.java).findAll()
        val rules = query?.let { t.copyFromRealm(it) }
        return Observable.just(rules ?: ArrayList())
    }
}
