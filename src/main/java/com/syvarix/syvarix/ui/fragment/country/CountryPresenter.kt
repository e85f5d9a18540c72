/*
 * Registers the device for a chosen country code, applies the returned configuration, and drives
 * the progress and error display through CountryView.
 */
package com.syvarix.syvarix.ui.fragment.country

import com.syvarix.syvarix.base.DisposableHolder
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.fragment.firstrun.CountyChecker
import com.syvarix.syvarix.utils.ConfigUtil

class CountryPresenter(val view: CountryView) : DisposableHolder() {


    fun selectCountry(code: String) {
        view.showCountries()
        // The subscription is added to the holder, and results are handled on the main thread. On
        // success, checkCounty runs twice: first on the raw response, then on the config read back
        // after applyConfig. After that, the code is saved under COUNTRIES and the progress is
        // hidden. Any error shows the empty state instead.
        add(ApiClient.getInstance().registerDevice(code).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ value ->
                    CountyChecker().checkCounty(value!!, code)
                    ConfigUtil.instance.applyConfig(value)
                    var conf = ConfigUtil.instance.getConfig()
                    CountyChecker().checkCounty(conf!!, code)
                    PrefHelper.getInstance().setStringValue(PrefHelper.Key.COUNTRIES, code)
                    view.hideProgress()
                }) { throwable ->
                    throwable?.printStackTrace()
                    view.showEmpty()
                })


    }


}
