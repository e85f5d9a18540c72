/*
 * Maps an ignored integer to a pair of 1 and the first CompanyInfo stored in the default Realm, or
 * null when none is stored.
 */
package com.syvarix.syvarix.ui.activity.main

import com.syvarix.syvarix.model.CompanyInfo
import io.reactivex.functions.Function
import io.realm.Realm

object LoadFirstStoredEntry : Function<Int, Pair<Int, CompanyInfo?>> {
    override fun apply(it: Int): Pair<Int, CompanyInfo?> {
        // use closes the Realm after the query, and copyFromRealm returns detached copies that
        // stay readable once it is closed.
        val entry = Realm.getDefaultInstance().use { realm ->
            realm.where(CompanyInfo::class.java).findAll()?.let { result ->
                realm.copyFromRealm(result).firstOrNull()
            }
        }
        // Both branches put 1 first, so only the second value varies.
        return if (entry != null) Pair(1, entry)
        else Pair(1, null)
    }
}
