/*
 * Transaction that detaches all stored BusinessCard rows through the constructor's Realm and keeps
 * the first in found, which stays null when none exist; MergeLocalProfileTransaction reads found
 * afterwards.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import io.realm.Realm

class LoadErrorProfileTransaction(private val realm: Realm) : Realm.Transaction {
    var found: BusinessCard? = null

    override fun execute(realm: Realm) {
        val query = realm.where(BusinessCard::class.java).findAll()
        if (query != null) {
            val realmResult = this.realm.copyFromRealm(query)
            if (realmResult.isNotEmpty()) {
                found = realmResult.first()
            }
        }
    }
}
