/*
 * Realm transaction that inserts each pattern, or updates it when its primary key already exists.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.realm.Realm

class InsertListTransaction(private val list: List<SmsPattern>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.copyToRealmOrUpdate(list)
    }
}
