/*
 * Realm transaction that writes the whole list with copyToRealmOrUpdate inside one transaction.
 */
package com.syvarix.syvarix.service

import io.realm.Realm
import io.realm.RealmObject

internal class InsertListTransaction(private val list: List<RealmObject>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.copyToRealmOrUpdate(list)
    }
}
