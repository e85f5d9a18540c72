/*
 * Loads the auto-reply rules whose state field is true from the given Realm and emits them as one
 * mutable list.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.realm.Realm

private object ActiveRulesLoader : Function<Realm, Observable<MutableList<AutoReplyRule2>>> {
    override fun apply(t: Realm): Observable<MutableList<AutoReplyRule2>> {
        val realm = t.where(AutoReplyRule2::class.java)
        realm.equalTo("state", true)
        val result = realm.findAll()
        // copyFromRealm returns unmanaged copies, so the list stays usable after the Realm is
        // closed.
        return Observable.just(result?.let { t.copyFromRealm(it) }?.toMutableList())
    }
}
