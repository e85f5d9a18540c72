/*
 * Success consumer that runs LoadMergeProfileTransaction and then MergeProfileTransaction, so the
 * server's card replaces the stored one under its cardId. It calls onCancel on the view only after
 * both transactions commit.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import io.reactivex.functions.Consumer
import io.realm.Realm

class SocialProfileSuccessHandler(private val presenter: SocialProfilePresenter) : Consumer<BusinessCard> {
    override fun accept(profile: BusinessCard) {
        Realm.getDefaultInstance().use { realm ->
            val transactionLoader = LoadMergeProfileTransaction(realm)
            realm.executeTransaction(transactionLoader)
            val transactionMerge = MergeProfileTransaction(transactionLoader, profile)
            realm.executeTransaction(transactionMerge)
            presenter.view.onCancel()
        }
    }
}
