package com.syvarix.device

import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the phone's SMS service behind SmsManager.getSubscriptionId, which Robolectric lacks (it throws "Sms is
 * not supported"): the default SmsManager answers the default SMS subscription, as on a phone; everything else is
 * Robolectric's ShadowSmsManager. Registered for every test in src/test/resources/robolectric.properties.
 */
@Implements(SmsManager::class)
class PhoneSmsManager : ShadowSmsManager() {
    @RealObject private lateinit var real: SmsManager

    @Implementation
    fun getSubscriptionId(): Int = ReflectionHelpers.getField<Int>(real, "mSubId")
        .takeIf { it != SubscriptionManager.DEFAULT_SUBSCRIPTION_ID } ?: SubscriptionManager.getDefaultSmsSubscriptionId()
}
