package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import io.realm.Realm

class MergeLocalProfileTransaction(
    private val loader: LoadErrorProfileTransaction,
    private val profile: BusinessCard,
    private val presenter: SocialProfilePresenter
) : Realm.Transaction {
    override fun execute(realm: Realm) {
        loader.found?.let {
            profile.cardId = it.cardId
        }

        realm.copyToRealmOrUpdate(profile)
        // The view is notified inside the transaction, on the main thread, and only after
        // copyToRealmOrUpdate returns.
        presenter.view.onInputChanged("LOCALLY")
    }
}
