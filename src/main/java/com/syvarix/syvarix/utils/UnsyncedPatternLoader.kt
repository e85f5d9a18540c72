/*
 * Loads detached, unsorted copies of the patterns whose sidpatternintegra is not the empty string;
 * the Int input is ignored.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.realm.Realm

object UnsyncedPatternLoader : Function<Int, List<SmsPattern>> {
    override fun apply(it: Int): List<SmsPattern> {
        Realm.getDefaultInstance().use { realm ->
            val uSyncedQuery = realm.where(SmsPattern::class.java)
            uSyncedQuery.notEqualTo("sidpatternintegra", "")
            val unSynced = uSyncedQuery.findAll()
            if (unSynced != null) {
                // A null copy falls back to an empty list, and the Realm instance closes when use
                // exits.
                val packed: List<SmsPattern> = realm.copyFromRealm(unSynced) ?: listOf()
                return packed
            }
            return listOf()
        }
    }

}
