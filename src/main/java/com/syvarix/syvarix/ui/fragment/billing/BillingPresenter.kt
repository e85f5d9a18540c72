/*
 * Sends a licence key to the API and delivers the result on the main thread. The response is
 * mapped to exactly one of three view callbacks: success, licence error or network error. Each
 * call registers its subscription through add, inherited from DisposableHolder. Each call also
 * starts its own request.
 */
package com.syvarix.syvarix.ui.fragment.billing

import com.google.gson.Gson
import com.syvarix.syvarix.base.DisposableHolder
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.android.schedulers.AndroidSchedulers

class BillingPresenter(val view: BillingActions) : DisposableHolder() {

    fun activateLicense(license: String) {
        add(
            ApiClient.api.activateLicense(license)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Prints the whole response as JSON to standard output on every successful
                        // reply.
                        println(Gson().toJson(it))
                        // Only status "activated" applies the returned config. Any other status,
                        // including null, is a licence error, and request errors are network errors.
                        when (it.status) {
                            "activated" -> {
                                // The config is applied before onLicenseSuccess, so the view
                                // already sees the new config when it is notified.
                                ConfigUtil.instance.applyConfig(it.data, true)
                                view.onLicenseSuccess()
                            }
                            else -> {
                                view.onLicenseError()
                            }
                        }
                    },
                    {
                        it?.printStackTrace()
                        view.onNetworkError()
                    }
                )
        )
    }

}
