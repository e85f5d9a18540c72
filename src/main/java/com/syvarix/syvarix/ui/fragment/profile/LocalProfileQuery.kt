/*
 * Ignores its Int input and returns a detached copy of the first stored BusinessCard, or null when
 * none exist. The copy stays usable after use closes the default Realm.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import io.reactivex.functions.Function
import io.realm.Realm

class LocalProfileQuery : Function<Int, BusinessCard> {
    override fun apply(it: Int): BusinessCard? {
        return Realm.getDefaultInstance().use {
            val query = it.where(BusinessCard::class.java).findAll() ?: return null
            val realmResult = it.copyFromRealm(query)
            if (realmResult.isNotEmpty())
                return realmResult.first()
            else
                return null
        }
    }
}
