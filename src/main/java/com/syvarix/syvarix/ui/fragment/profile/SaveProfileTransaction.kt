package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import io.realm.Realm

class SaveProfileTransaction(
    private val loader: LoadProfileTransaction,
    private val profile: BusinessCard
) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // found must already be set by LoadProfileTransaction; when it is null, profile keeps its
        // own cardId. A stored card with that id is replaced.
        val found = loader.found
        found?.let {
            profile.cardId = it.cardId
        }
        realm.copyToRealmOrUpdate(profile)
    }
}
