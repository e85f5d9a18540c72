/*
 * Loads the single stored business card from Realm as a detached copy, shows it in the view, then
 * sends a new profile url to the server and stores the card the server returns. saveProfile fills
 * the profile field and changeUrl reads it, so saveProfile has to run first. The network call runs
 * on the io scheduler, and the Realm write and the view callbacks run on the main thread. Errors
 * are matched to view callbacks by HTTP code or by a failed host lookup.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.AppLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import java.net.UnknownHostException
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class ProfileUrlChange(val view: ProfileActionListener) {
    /**
     * Holds an unmanaged copy, so it stays usable after the Realm instance that loaded it is
     * closed.
     */
    lateinit var profile: BusinessCard
    fun saveProfile(){
        // use closes the Realm instance when the block ends, even if the transaction throws.
        Realm.getDefaultInstance().use { it ->
            it.executeTransaction { realm ->
                realm.where(BusinessCard::class.java).findAll()?.run {
                    // When no card is stored, profile stays unassigned and the view is not
                    // notified.
                    it.copyFromRealm(this).run {
                        if (this.isNotEmpty()) {
                            profile = this.first()
                        }
                    }
                }
            }
            // Guards the lateinit read, because reading an unassigned lateinit property throws.
            if (this::profile.isInitialized) {
                view.onItemSelected(profile)
            }
        }
    }
    fun changeUrl(url:String){
        // apply sets the new url on the cached profile before the request is sent, so the local
        // object has the new url even when the request fails.
        Observable.just(url).flatMap {
            ApiClient.getInstance().saveOrChangeUrlProfile(profile.apply { this.url=it })
        }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Realm.getDefaultInstance().use { it2 ->
                        var savedCard: BusinessCard? = null
                        // The first transaction only reads, copying out the card currently stored.
                        it2.executeTransaction { realm ->
                            realm.where(BusinessCard::class.java).findAll()?.run {
                                it2.copyFromRealm(this).run {
                                    if (this.isNotEmpty()) {
                                        savedCard = this.first()
                                    }
                                }
                            }
                        }
                        // keep the id of the stored card on the card returned by the server
                        it2.executeTransaction { realm ->
                            if(savedCard != null){
                                it.cardId = savedCard!!.cardId
                            }
                            // The server's card is written with the stored card id when one
                            // exists; with an empty table it is written as returned.
                            realm.copyToRealmOrUpdate(it)
                        }
                    }

                    // Runs after the Realm instance is closed.
                    view.onRetry()
                },{
                    it?.printStackTrace()
                    AppLogger.CrashReporter.report("ProfileUrlChange.changeUrlProfile", it)
                    if(it is HttpException){
                        // Only 400 and 404 reach the view; other HTTP codes are only logged.
                        when(it.code()){
                            400 -> view.errorUrlChange()
                            404 -> view.errorNetwork()
                        }
                    }

                    // A failed DNS lookup is shown as a network error; any other exception is only
                    // printed and reported.
                    if(it is UnknownHostException){
                        view.errorNetwork()
                    }
                })
    }
}
