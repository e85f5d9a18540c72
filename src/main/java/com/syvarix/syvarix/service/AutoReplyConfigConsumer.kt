package com.syvarix.syvarix.service

import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2 as SubscriptionInfo
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.functions.Consumer

/**
 * Passes the subscription to ConfigUtil first, then reloads the auto-reply
 * feature flag.
 */
object AutoReplyConfigConsumer : Consumer<SubscriptionInfo> {
    override fun accept(t: SubscriptionInfo) {
        ConfigUtil.getInstanceLazy().applyConfig(t)
        AutoReplyMsgUtils.getInstanceLazy().loadFeatureFlag()
    }
}
