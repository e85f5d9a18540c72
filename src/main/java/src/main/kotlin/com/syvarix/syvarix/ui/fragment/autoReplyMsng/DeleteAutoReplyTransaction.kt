/*
 * Deletes every object in matches inside the running write transaction; empty results delete
 * nothing.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.realm.Realm
import io.realm.RealmResults

class DeleteAutoReplyTransaction(private val matches: RealmResults<*>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        matches.deleteAllFromRealm()
    }
}
