package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.realm.Realm

class UpdateAutoReplyTransaction(val reply: AutoReplyInstruments.AutoReplyRule2?) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // A null reply leaves this transaction with no effect.
        reply?.deleteFromRealm()
    }
}
