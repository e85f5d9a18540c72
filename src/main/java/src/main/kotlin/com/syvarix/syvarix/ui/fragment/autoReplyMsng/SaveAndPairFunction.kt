package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.j_2
import io.reactivex.functions.Function
import io.realm.Realm

class SaveAndPairFunction(private val reply: AutoReplyInstruments.AutoReplyRule2) : Function<Realm, j_2<Pair<Boolean, AutoReplyInstruments.AutoReplyRule2>>> {
    /**
     * Emits (true, reply) once N0 returns; the Realm passed in is not closed here.
     */
    override fun apply(realm: Realm): j_2<Pair<Boolean, AutoReplyInstruments.AutoReplyRule2>> {
        realm.N0 { r -> r.G0(reply) }
        return j_2.y(Pair(true, reply))
    }
}
