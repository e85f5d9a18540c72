package com.syvarix.syvarix.service

import com.syvarix.syvarix.data.model.subscription.SubscriptionInfo
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.functions.Consumer

/**
 * Passes the subscription, which may be null, to ConfigUtil first, then reloads the auto-reply
 * feature flag.
 */
object AutoReplyConfigConsumer : Consumer<SubscriptionInfo> {
    override fun accept(t: SubscriptionInfo?) {
        ConfigUtil.getInstanceLazy().updateSubscription(t)
        AutoReplyMsgUtils.getInstanceLazy().loadFeatureFlag()
    }
}
