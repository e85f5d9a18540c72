/*
 * Loads detached copies of all stored patterns in the constructor's category, ignoring apply's
 * argument; the Realm instance is closed when use exits.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.realm.Realm

/**
 * Load patterns by category
 */

class CategoryPatternLoader (private val category: Int): Function<Int, List<SmsPattern>> {
    override fun apply(it: Int): List<SmsPattern> {
        Realm.getDefaultInstance().use { realm ->
            val query = realm.where(SmsPattern::class.java)
            query.equalTo("category", category)
            val cpattern = query.findAll()
            if (cpattern != null) {
                val res = realm.copyFromRealm(cpattern)
                // Every result shares one category after filtering, so this sorts by type
                // descending: types 1, 3, 2 become 3, 2, 1.
                val tcomp = TieBreakComparator(FirstKeyComparator())
                return res.sortedWith(tcomp)
            }
            return listOf()
        }
    }
}
