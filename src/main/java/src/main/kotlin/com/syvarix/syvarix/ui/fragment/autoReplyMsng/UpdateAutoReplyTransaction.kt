/*
 * Deletes the given managed rule inside the write transaction; a null rule leaves the Realm
 * unchanged.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.realm.Realm

class UpdateAutoReplyTransaction(val reply: AutoReplyRule2?) : Realm.Transaction {
    override fun execute(realm: Realm) {
        reply?.deleteFromRealm()
    }
}
