/*
 * Realm transaction that deletes every object in its result set, whose Realm must be running it.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.realm.Realm
import io.realm.RealmResults

class DeleteAllTransaction(
    private val results: RealmResults<SmsPattern>
) : Realm.Transaction {

    override fun execute(realm: Realm) {
        results.deleteAllFromRealm()
    }
}
