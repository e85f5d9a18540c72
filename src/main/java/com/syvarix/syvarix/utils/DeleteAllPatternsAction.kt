/*
 * Deletes every stored SmsPattern by running DeleteAllTransaction over the query results. The
 * Realm is then closed, and the string argument is ignored.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.realm.Realm

object DeleteAllPatternsAction : Function<String, Unit> {

    override fun apply(t: String) {
        Realm.getDefaultInstance().use { realm ->
            val results = realm.where(SmsPattern::class.java)
                .findAll()
            realm.executeTransaction(DeleteAllTransaction(results))
        }
    }
}
