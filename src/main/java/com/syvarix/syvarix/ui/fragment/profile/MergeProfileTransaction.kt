package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import io.realm.Realm

class MergeProfileTransaction(
    private val loader: LoadMergeProfileTransaction,
    private val element: BusinessCard
) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // The server result takes the stored cardId and replaces that card; with no stored card it keeps its own.
        loader.found?.let {
            element.cardId = it.cardId
        }

        realm.copyToRealmOrUpdate(element)
    }
}
