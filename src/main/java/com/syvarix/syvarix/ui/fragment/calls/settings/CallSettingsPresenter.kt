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

/**
 * The view gets setEnabled(true) when a load or save starts and setEnabled(false) when it ends,
 * whether it succeeds or fails.
 */
class CallSettingsPresenter(val view: CallsSettingsView) : DisposableHolder() {


    fun loadSettings() {
        view.setEnabled(true)
        // Pairs without settings are dropped before the subscriber sees them. It acts only on a
        // pair whose first is 1, writing the settings back and marking pushCallSettings.
        Maybe.c(localSettings().m(), remoteSettings())
                .h { pair ->
                    pair.second != null
                }
                .i().l(Schedulers.io()).h(AndroidSchedulers.mainThread())
                .i({ pair ->
                    if (pair.first == 1) {
                        pair.second?.let {
                            writeToRealm(it)
                            view.showSettings(it)
                        }
                        view.setEnabled(false)
                        PrefHelper.getInstance().pushCallSettings = true
                    }

                }, { err ->
                    view.setEnabled(false)
                    // Only 400 and 404 get special handling. Other HTTP codes are just reported.
                    if (err is HttpException) {
                        when (err.code()) {
                            400 -> {
                                val responseBody = err.response()
                                view.showMessage(responseBody?.errorBody()!!.string())
                            }
                            404 -> {
                                view.onBack()
                            }
                        }
                    }

                    // A missing host falls back to onSave rather than showing an error message.
                    if (err is UnknownHostException) {
                        view.onSave()

                    }
                    ErrorReporter.report("PushCallContract.loadSettings", err)

                })

    }

    // first is 1 when settings are stored locally, 0 otherwise
    private fun localSettings(): Observable<Pair<Int, CompanyInfo?>> {
        return Observable.y(1)
                .B {
                    // The Realm instance is closed by use before the result is returned.
                    val settings = Realm.getDefaultInstance().use { realm ->
                        val item = realm.Z0(CompanyInfo::class.java)
                                .p()
                        // Gives null both when no record exists and when C0 returns an empty list,
                        // so either case yields Pair(0, null).
                        if (item != null) {
                            val items = realm.C0(item)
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
        // The lambda never reads the seed value. It only starts the chain that makes the settings2
        // request.
        return Observable.y("s")
                .r {
                    ApiClient.getInstance().settings2.m()
                }.m()
    }


    fun saveSettings(settingsObj: CompanyInfo) {
        view.setEnabled(true)
        Observable.y(settingsObj)
                .n {
                    val request = ApiClient.getInstance().updateCallPushSettings2(it)
                    val createPush = ApiClient.getInstance().createCallPushSettings2(it)
                    // Both requests are built from the same settings object and combined with E.
                    request.E(createPush)
                }
                .T(Schedulers.io())
                .C(AndroidSchedulers.mainThread())
                .Q({
                    // After a successful save, Realm gets the object with its stored sortOrder
                    // carried over.
                    view.setEnabled(false)
                    writeToRealm(it)
                    view.showSettings(it)
                    PrefHelper.getInstance().pushCallSettings = true

                }, {
                    view.setEnabled(false)
                    it?.printStackTrace()
                    ErrorReporter.report("PushCallContract.saveSettings", it)
                    // On any failure the settings are still stored locally, but with enabled
                    // forced to false.
                    settingsObj.enabled = false
                    writeToRealm(settingsObj)
                    // Unlike loadSettings, every HTTP error code shows the error body here.
                    if (it is HttpException) {
                        val responseBody = it.response()
                        view.showMessage(responseBody?.errorBody()!!.string())
                    }
                    if (it is UnknownHostException) {
                        view.onSave()
                    }
                })
    }

    private fun writeToRealm(settings: CompanyInfo): CompanyInfo {
        Realm.getDefaultInstance().use { realm ->

            var settingsSaved: CompanyInfo? = null

            // First transaction: find the currently stored record, if any, before it is
            // overwritten.
            realm.M0 {
                val record = it.Z0(CompanyInfo::class.java)
                        .p()
                if (record != null) {
                    val items = realm.C0(record)
                    if (items.isNotEmpty()) {
                        settingsSaved = items.first()
                    }
                }
            }

            // keeps the sort order of the settings stored before
            realm.M0 {
                // With no stored record, the incoming sortOrder is written unchanged.
                settingsSaved?.apply {
                    settings.sortOrder = this.sortOrder
                }
                it.G0(settings)
            }
        }
        // Returns the same object passed in, with sortOrder possibly replaced.
        return settings
    }

}
