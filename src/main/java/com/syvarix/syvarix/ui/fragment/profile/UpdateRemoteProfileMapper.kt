/*
 * Function for SocialProfilePresenter.submitProfile's flatMap that turns a card into server
 * requests. Errors reaching the subscriber come only from createProfile, since any updateProfile
 * failure is replaced by it.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.Observable
import io.reactivex.functions.Function

class UpdateRemoteProfileMapper : Function<BusinessCard, Observable<BusinessCard>> {
    override fun apply(it: BusinessCard): Observable<BusinessCard> {
        val cli = ApiClient.getInstance()
        // the profile is created when updating it fails
        return cli.updateProfile(it).onErrorResumeNext(cli.createProfile(it))
    }
}
