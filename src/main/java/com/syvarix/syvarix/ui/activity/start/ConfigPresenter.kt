/*
 * Picks a subscription config, trying the stored copy before the server, and hands the outcome to
 * the start screen. fetchConfig chains the two loaders, skips any config that ConfigFilter rejects
 * and uses the first one left. That config is applied through ConfigUtil and the view shows its
 * loader, while no config or an error ends in onStartFinished.
 */
package com.syvarix.syvarix.ui.activity.start

import com.syvarix.syvarix.base.DisposableHolder
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate

class ConfigPresenter(
        private val view: StartScreenView
) : DisposableHolder() {

    fun getView(): StartScreenView {
        return view
    }

    /**
     * A null stored config becomes an empty Maybe, so concat moves on to the server source.
     */
    private fun loadLocalConfig(): Maybe<SubscriptionInfo2> {
        val configLoc: SubscriptionInfo2? =
                ConfigUtil
                        .getInstanceLazy()
                        .getConfig()
        AppLog.logger.e("API28Test", " - getConfigLoc - ")
        return if (configLoc != null)
            Maybe.just(configLoc)
        else
            Maybe.empty()
    }

    private fun loadServerConfig(): Maybe<SubscriptionInfo2> {
        AppLog.logger.e("API28Test", " - getConfigServer - ")
        return ApiClient.getInstance()
                .getConfig2()
                .firstElement()
    }

    /**
     * concat subscribes to the sources in order and firstOrError stops at the first config that
     * passes the filter, so the server source is consumed only when the local one is empty or
     * rejected. If neither yields a config, firstOrError raises NoSuchElementException and the
     * error branch runs.
     */
    fun fetchConfig() {
        add(
                Maybe.concat(loadLocalConfig(), loadServerConfig())
                        .filter(ConfigFilter)
                        .firstOrError()
                        .doOnError(ConfigErrorLogger)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                Consumer<SubscriptionInfo2> {
                                    AppLog.logger.e("API28Test", " - sub - ")
                                    ConfigUtil
                                            .getInstanceLazy()
                                            .applyConfig(it)
                                    getView().showLoader()
                                },
                                Consumer<Throwable> {
                                    AppLog.logger.e("API28Test", " - sub error - ")
                                    it?.printStackTrace()
                                    getView().onStartFinished()
                                }
                        )
        )
    }


    object ConfigFilter : Predicate<SubscriptionInfo2> {
        override fun test(t: SubscriptionInfo2): Boolean {
            AppLog.logger.e("API28Test", " - filter - it.sms_in_day = ${t.smsInDay} ")
            // Rejects a config whose isCreatedOver5DaysAgo is true, which sends a stale stored
            // copy on to the server.
            return !t.isCreatedOver5DaysAgo
        }
    }
    object ConfigErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            AppLog.logger.e("API28Test", " - doOnError error = ${t.message}- ")
        }

    }

}
