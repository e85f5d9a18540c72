/*
 * Sends Google Analytics event hits through the Tracker held by the application object. trackEvent
 * builds one hit from a category and an action. trackLicenseEvent picks one of four SEND_SMS
 * actions from the subscription state and routes it through trackEvent. The companion constants
 * are the category and action names that callers pass in.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.syvarix.syvarix.SyvaRixApp
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2

class AnalyticsTracker(private val context: Context?) {

    /**
     * Context must be non-null and its application an SyvaRixApp, otherwise the cast throws
     * when the object is constructed.
     */
    private var tracker: Tracker? = (context?.applicationContext as SyvaRixApp).mTracker

    fun trackEvent(category: String, action: String) {
        // Does nothing when the application has no tracker, because send is reached through a safe
        // call.
        tracker?.send(
            HitBuilders.EventBuilder().apply {
                setCategory(category)
                setAction(action)
            }.build()
        )
    }

    fun trackLicenseEvent(subscriptionInfo: SubscriptionInfo2?) {
        // A null subscriptionInfo sends no event.
        if (subscriptionInfo != null) {
            // The branches are checked in order, so a user with an active subscription is reported
            // as such even if the record is flagged or a trial is active. The free-period action
            // is sent only when none of the three checks holds.
            when {
                subscriptionInfo.hasActiveSubscription() ->
                    trackEvent(sendSmsCategory, smsFromSiteLicenseUser)

                subscriptionInfo.isRecordFlagged() ->
                    trackEvent(sendSmsCategory, smsFromGoogleLicenseUser)

                subscriptionInfo.hasActiveTrial() ->
                    trackEvent(sendSmsCategory, smsFromTestPeriodUser)

                else ->
                    trackEvent(sendSmsCategory, smsFromFreePeriodUser)
            }
        }

    }


    /**
     * The public names are for callers of trackEvent. The private SEND_SMS names are used only by
     * trackLicenseEvent.
     */
    companion object {
        val clicksCategory = "CLICKS"
        val installCategory = "INSTALL"
        private val sendSmsCategory = "SEND_SMS"
        private val smsFromTestPeriodUser = "SMS_FROM_TEST_PERIOD_USER"
        private val smsFromSiteLicenseUser = "SMS_FROM_SITE_LICENSE_USER"
        private val smsFromGoogleLicenseUser = "SMS_FROM_GOOGLE_LICENSE_USER"
        private val smsFromFreePeriodUser = "SMS_FROM_FREE_PERIOD_USER"
        val userClickShareFromMenu = "USER_CLICK_SHARE_FROM_MENU"
        val userClickShareFromAbout = "USER_CLICK_SHARE_FROM_ABOUT"
        val userClickSendWhatsapp = "USER_CLICK_SEND_WHATSAPP"
        val userClickSendViber = "USER_CLICK_SEND_VIBER"
        val userClickPremiumSite = "USER_CLICK_PREMIUM_SITE"
        val userClickPremiumGoogle = "USER_CLICK_PREMIUM_GOOGLE"
        val userClickPremiumFree = "USER_CLICK_PREMIUM_FREE"
        val userClickRecommendationVideoHowToWorkAbout =
            "USER_CLICK_RECOMMENDATION_VIDEO_HOW_TO_WORK_ABOUT"
        val userClickRecommendationVideoHowToWork = "USER_CLICK_RECOMMENDATION_VIDEO_HOW_TO_WORK"
        val userClickRecommendationVideoFeatures = "USER_CLICK_RECOMMENDATION_VIDEO_FEATURES"
        val userClickMassSendSmsSelectPattern = "USER_CLICK_MASS_SEND_SMS_SELECT_PATTERN"
        val userClickMassSendSmsSelectAuto = "USER_CLICK_MASS_SEND_SMS_SELECT_AUTO"
        val userClickMassSendSmsCheckAll = "USER_CLICK_MASS_SEND_SMS_CHECK_ALL"
        val userClickSendFastSend = "USER_CLICK_SEND_FAST_SEND"
    }

}
