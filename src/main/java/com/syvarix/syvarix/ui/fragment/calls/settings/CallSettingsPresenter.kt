/*
 * Loads and saves the company's call push settings for CallsSettingsView, keeping a single copy in
 * the default Realm. loadSettings prefers the stored record and asks the server only when no
 * stored settings are found. saveSettings sends an update request and falls back to a create
 * request when the update fails. Both run their work on the io scheduler and handle results on the
 * main thread. Each starts with view.setEnabled(true) and calls setEnabled(false) in its result
 * handlers. A successful result goes through writeToRealm, which keeps the stored sortOrder, and
 * sets the pushCallSettings preference.
 */
package com.syvarix.syvarix.ui.fragment.calls.settings

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.base.DisposableHolder
import com.syvarix.syvarix.model.CompanyInfo
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.Maybe
import io.reactivex.Observable
import io.realm.Realm
import java.net.UnknownHostException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CallSettingsPresenter(val view: CallsSettingsView) : DisposableHolder() {


    fun loadSettings() {
        view.setEnabled(true)
        // The filter drops any pair whose settings are null, and firstElement keeps the first pair
        // that remains, so a stored record wins over the server's answer. If neither source yields
        // settings, the chain completes empty and only the completion handler runs.
        add(Maybe.concat(localSettings().firstElement(), remoteSettings())
                .filter { pair ->
                    pair.second != null
                }
                .firstElement().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ pair ->
                    if (pair.first == 1) {
                        // Only pairs whose first value is 1 are stored and shown. A local pair
                        // with settings always carries 1, so a stored record is written back and
                        // gets its own sortOrder copied onto itself. For a server pair, it depends
                        // on the value settings2 returns.
                        pair.second?.let {
                            writeToRealm(it)
                            view.showSettings(it)
                        }
                        PrefHelper.getInstance().pushCallSettings = true
                    }
                    view.setEnabled(false)
                }, { err ->
                    view.setEnabled(false)
                    // Status 400 shows the server's error body text and 404 opens the settings
                    // dialog; other codes get no message. Every error is still reported below.
                    if (err is HttpException) {
                        when (err.code()) {
                            400 -> {
                                val responseBody = err.response()
                                view.showMessage(responseBody?.errorBody()!!.string())
                            }
                            404 -> {
                                view.startSettingsDialog()
                            }
                        }
                    }

                    if (err is UnknownHostException) {
                        view.internetConnectionDialog()

                    }
                    ErrorReporter.report("PushCallContract.loadSettings", err)

                }, {
                    // Completion without an element means neither source had settings, so only the
                    // busy state is cleared.
                    view.setEnabled(false)
                }))

    }

    // first is 1 when settings are stored locally, 0 otherwise
    private fun localSettings(): Observable<Pair<Int, CompanyInfo?>> {
        // The value 1 is only a seed. The Realm read happens inside map, so it runs at
        // subscription time on the io thread chosen in loadSettings, not when this method is
        // called.
        return Observable.just(1)
                .map {
                    val settings = Realm.getDefaultInstance().use { realm ->
                        val item = realm.where(CompanyInfo::class.java)
                                .findAll()
                        // Gives null both when no record exists and when copyFromRealm returns an empty list,
                        // so either case yields Pair(0, null).
                        if (item != null) {
                            // copyFromRealm gives unmanaged objects, so the returned settings stay
                            // usable after use closes the Realm instance.
                            val items = realm.copyFromRealm(item)
                            if (items.isNotEmpty()) {
                                items.first()
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    }
                    if (settings == null) {
                        Pair(0, null)
                    } else {
                        Pair(1, settings)
                    }


                }
    }

    private fun remoteSettings(): Maybe<Pair<Int, CompanyInfo?>> {
        // The string is only a seed, so the settings2 request is obtained inside flatMapMaybe at
        // subscription time. firstElement on both the inner and outer streams narrows the answer
        // to at most one pair.
        return Observable.just("s")
                .flatMapMaybe {
                    ApiClient.getInstance().settings2.firstElement()
                }.firstElement()
    }


    fun saveSettings(settingsObj: CompanyInfo) {
        view.setEnabled(true)
        Observable.just(settingsObj)
                .flatMap {
                    // onErrorResumeNext switches to the create request after any error from the
                    // update, not only a missing record. The create request's result or error then
                    // reaches the handlers below.
                    val request = ApiClient.getInstance().updateCallPushSettings2(it)
                    val createPush = ApiClient.getInstance().createCallPushSettings2(it)
                    // Both requests are built from the same settings object and combined with onErrorResumeNext.
                    request.onErrorResumeNext(createPush)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.setEnabled(false)
                    // The object returned by the server, not settingsObj, is what gets stored and
                    // shown.
                    writeToRealm(it)
                    view.showSettings(it)
                    PrefHelper.getInstance().pushCallSettings = true

                }, {
                    view.setEnabled(false)
                    it?.printStackTrace()
                    ErrorReporter.report("PushCallContract.saveSettings", it)
                    // On failure the settings are still stored locally, but with enabled set to
                    // false, so the saved record ends up disabled.
                    settingsObj.enabled = false
                    writeToRealm(settingsObj)
                    if (it is HttpException) {
                        val responseBody = it.response()
                        view.showMessage(responseBody?.errorBody()!!.string())
                    }
                    if (it is UnknownHostException) {
                        view.internetConnectionDialog()
                    }
                })
    }

    /**
     * Runs on the caller's thread, which from the handlers above is the main thread. The first
     * transaction reads an unmanaged copy of the first stored record. The second copies that
     * record's sortOrder onto the incoming object and upserts it. For example, a stored sortOrder
     * of 3 and an incoming one of 0 saves the incoming object with 3. The same object, now
     * changed, is returned.
     */
    private fun writeToRealm(settings: CompanyInfo): CompanyInfo {
        Realm.getDefaultInstance().use { realm ->

            var settingsSaved: CompanyInfo? = null

            realm.executeTransaction {
                val record = it.where(CompanyInfo::class.java)
                        .findAll()
                if (record != null) {
                    val items = realm.copyFromRealm(record)
                    if (items.isNotEmpty()) {
                        settingsSaved = items.first()
                    }
                }
            }

            // keeps the sort order of the settings stored before
            realm.executeTransaction {
                settingsSaved?.apply {
                    settings.sortOrder = this.sortOrder
                }
                it.copyToRealmOrUpdate(settings)
            }
        }
        return settings
    }

}
