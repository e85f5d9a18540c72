package com.syvarix.device

import com.android.internal.telephony.ISms

/**
 * Stand-in for the phone's SMS system service ("isms"), which Robolectric lacks: SmsManager.getSubscriptionId asks it
 * for the preferred SMS subscription. Sending itself stays with Robolectric's ShadowSmsManager. Tests register it with
 * ShadowServiceManager.addBinderService("isms", ISms::class.java, SmsService()).
 */
class SmsService(private val subscriptionId: Int = 1) : ISms.Default() {
    private val binder = android.os.Binder()
    override fun getPreferredSmsSubscription() = subscriptionId
    override fun asBinder() = binder
}
