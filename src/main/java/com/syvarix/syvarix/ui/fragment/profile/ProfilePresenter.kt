/*
 * Presenter that loads, updates and caches the user's BusinessCard. Server calls run on the io
 * scheduler and results arrive on the main thread, where saveProfileLocally writes them to Realm;
 * failed updates are cached locally too. Local reads go through observeLocalProfile, which yields
 * nothing instead of an error, and failures reach the view, ErrorReporter and the
 * profileSaveServerError flag.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.net.UnknownHostException

class ProfilePresenter(val view: ProfileListener) {
    /**
     * Holds the local card that updateUrlStatus last changed, so its error callback can still
     * cache the new urlEnabled value; it stays unset until a stored card is found.
     */
    private lateinit var profileUrlEnable: BusinessCard

    /**
     * Emits the stored card or nothing. When LocalProfileQuery returns null, RxJava 2 map signals
     * a NullPointerException, and onErrorResumeNext turns that and any Realm error into an empty
     * stream.
     */
    private fun observeLocalProfile(): Observable<BusinessCard> {
        return Observable
            .just(1)
            .map(LocalProfileQuery())
            .onErrorResumeNext(Observable.empty<BusinessCard>())
    }

    fun loadProfile() {
        view.onEnabledChanged(true)
        // concat subscribes to this request only after the local stream completes empty, so no
        // server call is made when a card is stored; if both are empty, neither callback runs.
        val observableRemote = ApiClient.getInstance().profile
        // the local profile is emitted before the remote one; only the first emitted is used
        Observable.concat(observeLocalProfile(), observableRemote)
            .firstElement()
            .filter(AcceptAllFilter())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ businessCard ->
                saveProfileLocally(businessCard)
                // Saving first means the view gets the card with the stored cardId already
                // applied.
                view.onProfileSaved(businessCard)
                view.onStatusChanged(businessCard.regCardLink)
            }, { t ->
                if (t is HttpException) {
                    when (t.code()) {
                        400 -> view.onErrorChanged(t.response()?.errorBody()!!.string())
                        404 -> view.onRefresh()
                    }
                } else if (t is UnknownHostException) {
                    view.onRefresh()
                    PrefHelper.getInstance().profileSaveServerError = true
                } else {
                    t?.printStackTrace()
                    ErrorReporter.log("ProfileContract.loadProfile", t)
                }
            })
    }

    /**
     * The load transaction must commit before the save because SaveProfileTransaction reads
     * loader.found. For example, a server card with cardId 7 and a stored card with cardId 3 end
     * up stored under id 3. Runs synchronously on the calling thread and returns the same, mutated
     * object.
     */
    fun saveProfileLocally(profile: BusinessCard): BusinessCard {
        Realm.getDefaultInstance().use { instance ->
            val father = LoadProfileTransaction(instance)
            instance.executeTransaction(father)
            val mappers = SaveProfileTransaction(father, profile)
            instance.executeTransaction(mappers)
        }

        return profile
    }

    fun updateProfile(b: BusinessCard) {
        view.onEnabledChanged(true)
        // The error callback sees only failures of createProfile, because any updateProfile
        // failure is replaced by it.
        Observable.just(b).flatMap(object : Function<BusinessCard, ObservableSource<BusinessCard>> {
            override fun apply(it: BusinessCard): Observable<BusinessCard> {
                // the profile is created when updating it fails
                return ApiClient.getInstance()
                    .updateProfile(it)
                    .onErrorResumeNext(ApiClient.getInstance().createProfile(it))
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.onEnabledChanged(false)
                saveProfileLocally(it)
                view.onProfileLoaded(it)
                PrefHelper.getInstance().migrationUpdateAfterProfile = false
            },
                { throwable ->
                    view.onEnabledChanged(false)
                    throwable?.printStackTrace()
                    ErrorReporter.log("ProfileContract.updateProfile", throwable)
                    PrefHelper.getInstance().migrationUpdateAfterProfile = false
                    saveProfileLocally(b)
                    if (throwable is HttpException) {
                        view.onErrorChanged(throwable.response()?.errorBody()!!.string())
                    }
                    if (throwable is UnknownHostException) {
                        PrefHelper.getInstance().profileSaveServerError = true
                    }
                }
            )
    }

    /**
     * Does nothing when no card is stored, since observeLocalProfile then completes empty;
     * otherwise the changed card is sent and the server's reply is cached.
     */
    fun updateUrlStatus(b: Boolean) {
        observeLocalProfile()
            .flatMap { businessCard ->
                profileUrlEnable = businessCard
                businessCard.urlEnabled = b
                return@flatMap ApiClient.getInstance()
                    .updateProfile(businessCard)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({businessCard -> saveProfileLocally(businessCard) }, {
                ErrorReporter.log("ProfileContract.updateURLStatus", it)
                // Keeps the new urlEnabled value locally. The flag below is set for every failure,
                // not only for network ones.
                if (::profileUrlEnable.isInitialized) saveProfileLocally(profileUrlEnable)
                PrefHelper.getInstance().profileSaveServerError = true
            })
    }
}
