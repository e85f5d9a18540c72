/*
 * Error consumer for SocialProfilePresenter.submitProfile. It logs every failure and tells the
 * view EMAIL on HTTP 400. It then caches the unsent profile under the stored card's cardId, which
 * makes MergeLocalProfileTransaction tell the view LOCALLY, and it sets the server-error flag on
 * UnknownHostException. A 400 therefore yields EMAIL followed by LOCALLY.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer
import io.realm.Realm
import java.net.UnknownHostException

class SocialProfileErrorHandler(private val presenter: SocialProfilePresenter, private val profile: BusinessCard) :
    Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ErrorReporter.log("ProfileContractSocial.updateProfile", t)

        if (t is HttpException && t.code() == 400) {
            presenter.view.onInputChanged("EMAIL")
        }

        // the profile is stored locally whatever the error
        Realm.getDefaultInstance().use { realm ->
            val transactionLoader = LoadErrorProfileTransaction(realm)
            realm.executeTransaction(transactionLoader)
            val transactionMerge = MergeLocalProfileTransaction(transactionLoader, profile, presenter)
            realm.executeTransaction(transactionMerge)
        }

        if (t is UnknownHostException) {
            PrefHelper.getInstance().profileSaveServerError = true
        }
    }
}
