package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.realm.Realm

class SaveAndPairFunction(private val reply: AutoReplyRule2) : Function<Realm, Observable<Pair<Boolean, AutoReplyRule2>>> {
    /**
     * Emits (true, reply) once executeTransactionAsync returns; the Realm passed in is not closed here.
     */
    override fun apply(realm: Realm): Observable<Pair<Boolean, AutoReplyRule2>> {
        realm.executeTransactionAsync { r -> r.copyToRealmOrUpdate(reply) }
        return Observable.just(Pair(true, reply))
    }
}
