/*
 * Deletes the pattern whose id matches the constructor argument, ignoring the stream's string and
 * closing the Realm afterwards.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.realm.Realm

class DeletePatternByIdAction(private val id: String) : Function<String, Unit> {

    override fun apply(t: String) {
        Realm.getDefaultInstance().use { realm ->
            val pattern = realm.where(SmsPattern::class.java)
                .equalTo("id", id)
                .findFirst()
            // An unmatched id gives null, which the transaction treats as nothing to delete.
            realm.executeTransaction(DeletePatternTransaction(pattern))
        }
    }
}
