package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SocialProfilePresenter(val view: ProfileInputListener) {
    /**
     * Sends the profile to the server when the main fields are filled in,
     * otherwise reports FIELDS_MAIN to the view.
     */
    fun submitProfile(profile: BusinessCard) {
        // Null and whitespace-only values both count as missing, and no request is made then.
        if (profile.company.isNullOrBlank() ||
            profile.description.isNullOrBlank() ||
            profile.phone.isNullOrBlank()
        ) {
            view.onInputChanged("FIELDS_MAIN")
        } else {
            // Both handlers run on the main thread, and both write the profile to Realm.
            Observable.just(profile).flatMap (UpdateRemoteProfileMapper())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SocialProfileSuccessHandler(this), SocialProfileErrorHandler(this, profile))
        }
    }
}
