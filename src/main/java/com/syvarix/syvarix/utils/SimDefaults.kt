package com.syvarix.syvarix.utils

import android.content.Context
import android.telephony.SubscriptionInfo

/**
 * The device's SIMs as the SMS and SIM screens read them: the active subscriptions, whether
 * there are two, and the id that stands for "no SIM chosen" (SimUtils.noSimId).
 */
object SimDefaults {
    val defaultSim: String get() = SimUtils.noSimId

    /** Set from the active subscriptions each time they are read. */
    var isDualSim: Boolean = false

    fun refresh(context: Context) {
        isDualSim = SimUtils.getActiveSimCount(context) > 1
    }

    fun subscriptions(context: Context): List<SubscriptionInfo>? {
        refresh(context)
        return SimUtils.getActiveSubscriptionList(context)
    }

    fun getActiveSubscriptions(context: Context?): List<SubscriptionInfo>? = context?.let { subscriptions(it) }

    fun getSubscriptionPairs(context: Context): List<Pair<String, SubscriptionInfo>>? = SimUtils.getSimInfoPairs(context)

    fun getDefaultSubscriptionId(): String = SimUtils.noSimId
}
