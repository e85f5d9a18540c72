package com.syvarix.device

import android.telephony.SubscriptionManager
import com.android.internal.telephony.ISmsImplBase

/**
 * Stand-in for the phone's SMS service ("isms"), which Robolectric does not register: without it SmsManager
 * throws "Sms is not supported" when asked for its subscription. It answers the SIM the phone prefers for SMS and
 * the message format; the sending itself is Robolectric's (ShadowSmsManager records it). Tests register it with
 * ShadowServiceManager.addBinderService("isms", ISms::class.java, SmsService()).
 */
class SmsService : ISmsImplBase() {
    override fun getPreferredSmsSubscription() = SubscriptionManager.getDefaultSmsSubscriptionId()
    /** A GSM phone without SMS over IMS: messages are split in the 3GPP format. */
    override fun isImsSmsSupportedForSubscriber(subId: Int) = false
}
