/*
 * Loads detached copies of all stored patterns, sorted by category ascending, with ties broken by
 * type descending.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.realm.Realm

object SortedPatternsLoader : Function<Int, List<SmsPattern>> {
    override fun apply(it: Int): List<SmsPattern> {
        Realm.getDefaultInstance().use { realm ->
            val query = realm.where(SmsPattern::class.java)
            val cpattern = query.findAll()
            if (cpattern != null) {
                val res = realm.copyFromRealm(cpattern)
                // For example, (category 1, type 1), (0, 2), (1, 5) sort to (0, 2), (1, 5), (1,
                // 1).
                val tcomp = TieBreakComparator(FirstKeyComparator())
                return res.sortedWith(tcomp)
            }
            return listOf()
        }
    }

}
