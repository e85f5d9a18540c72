/*
 * Success handler for device registration. It first sets the
 * KEY_USER_HAS_REQUEST_TEST_MAXIMUM_TARIF preference to true, then passes the received
 * subscription info to ConfigUtil, and finally logs the result.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.functions.Consumer

object RegisterTrialSuccessConsumer : Consumer<SubscriptionInfo2?> {

    override fun accept(next: SubscriptionInfo2?) {
        // The flag is written before applyConfig runs, so it stays set even when next is null or
        // applying the config throws.
        PrefHelper.getInstance().putBoolean(PrefHelper.Key.KEY_USER_HAS_REQUEST_TEST_MAXIMUM_TARIF, true)

        ConfigUtil.instance.applyConfig(next)
        AppLog.e("TestActivateMT", " - регистрирации девайса пройдена - saveConfig - ")
    }
}
