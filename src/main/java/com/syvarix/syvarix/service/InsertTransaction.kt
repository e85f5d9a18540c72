/*
 * Realm transaction that stores one PhoneRecord and replaces any stored object with the same
 * primary key.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.PhoneRecord
import io.realm.Realm

internal class InsertTransaction(private val record: PhoneRecord) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.copyToRealmOrUpdate(record)
    }
}
