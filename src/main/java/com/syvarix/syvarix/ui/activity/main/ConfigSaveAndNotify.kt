/*
 * Applies a received AppConfig through ConfigUtil, then posts a billing-purchased event on the
 * EventBus.
 */
package com.syvarix.syvarix.ui.activity.main

import com.syvarix.syvarix.model.AppConfig
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.functions.Consumer

object ConfigSaveAndNotify : Consumer<AppConfig> {
    override fun accept(it: AppConfig) {
        ConfigUtil.getInstanceLazy().applyConfig(it)

        // Reached only after applyConfig has returned without throwing.
        EventBus.getInstance().postBillingPurchased()
    }
}
