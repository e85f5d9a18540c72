/*
 * Writes the pattern list to Realm in one transaction and returns Unit; the Realm instance closes
 * once the transaction ends.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.realm.Realm

object RealmPatternSaver : Function<List<SmsPattern>, Unit> {
    override fun apply(it: List<SmsPattern>) {
        saveToRealm(it)
    }

    private fun saveToRealm(list: List<SmsPattern>) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction(InsertListTransaction(list))
        }
    }
}
