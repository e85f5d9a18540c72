/*
 * Singleton that reads the subscription config from PrefHelper on every call and decides whether
 * today's send limits allow more messages. isNotLimited adds up today's push messages and pending
 * messages, and separately the stored messenger counters. Each sum is checked against the
 * configured daily count, which defaults to 10, unless a subscription is active.
 * checkLimitWithNotice uses that answer only to pick a toast and to log an ad-marked event.
 * applyConfig stores a new config and compares it with the previous one.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.local.PrefHelper
import org.jetbrains.anko.longToast

class ConfigUtil {
    companion object {
        private val TAG = "ConfigUtil"
        /**
         * Every accessor below returns this same object, created on first use through Holder.
         */
        val instance by lazy { Holder.instance }
        // Call forms used across the app.
        @get:JvmName("instanceLazyValue") val instanceLazy get() = instance
        @JvmName("getInstanceFun") fun getInstance() = instance
        fun getInstanceLazy() = instance
        fun instance() = instance
    }

    private object Holder {
        val instance = ConfigUtil()
    }

    /** Shows a limit notice and logs an ad-marked event when the daily limit is reached. */
    fun checkLimitWithNotice(call: CallLogItem, context: Context?): Boolean {
        val isNotLimited = isNotLimited()
        AppLog.logger.event(TAG, "---- create Default Notif in ConfigUtil ChectEventBus ----")
        // The !! throws if no config is stored or the flag is null.
        val isAdSendAllowed = getConfig()?.getShowAdOnLimit()!!
        // Limit reached without ads gives the available_15proc toast; with ads it gives
        // day_limit_with_ad; under the limit there is no toast.
        if (!isNotLimited && !isAdSendAllowed) {
            context?.let {
                it.longToast(it.getString(R.string.available_15proc))
            }
        } else if (!isNotLimited && isAdSendAllowed) {
            context?.let {
                it.longToast(it.getString(R.string.day_limit_with_ad))
            }
        }
        // The event is logged with an empty message when context is null.
        if (!isNotLimited) {
            EventLogger.getInstance().logEvent(call.number, EventLogger.adSignEventType,
                    context?.resources?.getString(R.string.event_message_with_ad_sign) ?: "")
        }
        // Returns true in every case, so callers cannot use the result to block a send.
        return true
    }

    @get:JvmName("configValue") val config get() = getConfig()
    @get:JvmName("isUpdateRequiredValue") val isUpdateRequired get() = isUpdateRequired()
    fun handleCall(call: CallLogItem, context: Context?) = checkLimitWithNotice(call, context)
    fun saveConfig(config: SubscriptionInfo2?) = applyConfig(config)

    fun getConfig(): SubscriptionInfo2? {
        return PrefHelper.getInstance().getBaseConfig()
    }

    fun isUpdateRequired(): Boolean {
        try {
            println("BUILD = " + getConfig()?.getBuild())
            // Example: config build 120 and stored build 118 give true; a missing config or build
            // gives false.
            val newBuild = getConfig()?.getBuild()?.let { it > PrefHelper.getInstance().getBuildNumber() } == true
            return newBuild
        } catch (ex: Exception) {
            AppLog.logger.error(TAG, "Config has Bad format data: version")
        }
        return false
    }

    /** Checks the daily limits; returns true at once when any subscription is active. */
    fun isNotLimited(): Boolean {
        // Both message counts are read even when an active subscription makes them irrelevant.
        val smsCountToday = MessagesUtil.getUtil().countTodayNewPushMessages()

        val smsCountTodayPending = MessagesUtil.getUtil().countTodayPendingNew()

        val messagesCountToday = smsCountToday + smsCountTodayPending

        if (getConfig()?.hasAnyActiveSubscription() == true) {
            return true
        }
        // Example: limit missing, so 10; 7 new plus 2 pending is 9, and 10 > 9 is true; at 10
        // messages it becomes false.
        val countDayLimit = (getConfig()?.getSmsInDay() ?: 10) > messagesCountToday

        // Counters that were never stored count as 0.
        val countSummMessengerSend =
            (PrefHelper.getInstance().getIntValueOrNull(PrefHelper.Key.KEY_WHATS_COUNT_SEND_CALL
            ) ?: 0) +
                    (PrefHelper.getInstance().getIntValueOrNull(PrefHelper.Key.KEY_WHATS_COUNT_SEND_FILE
                    ) ?: 0) +
                    (PrefHelper.getInstance().getIntValueOrNull(
                        PrefHelper.Key.KEY_VIBR_COUNT_SEND) ?: 0)

        // Example: counters 4, 3 and 3 sum to 10, which is not below a limit of 10, so the result
        // is false.
        val countWAPerDayLimit = (getConfig()?.getSmsInDay() ?: 10) > countSummMessengerSend

        val result = countDayLimit && countWAPerDayLimit

        AppLog.logger.event("CheckCountPremium", " Config isNotLimit  summ_result = " + result.toString())

        return result
    }

    fun applyConfig(config: SubscriptionInfo2?, inPush: Boolean = true) {

        // Read before the new config overwrites it, so the old and new license states can be
        // compared.
        val prevConfig = getConfig()

        // A null config leaves the stored one unchanged.
        if (config != null) {
            PrefHelper.getInstance().setBaseConfig(config)
        }

        val hasNewSerialVersion = config?.hasAnyActiveSubscription() == true
        val isUpdatedApiVersion = config?.getVersion()?.equals("6.1.5") == true

        // Returns early outside a push when a previously active license is no longer active.
        if (prevConfig?.getLicense()?.isActive() == true &&
                config?.getLicense()?.isActive() != true && !inPush) {
            return
        }

        if (prevConfig?.getTestPeriod()?.isActive() == true &&
                config?.getTestPeriod()?.isActive() == true) {
        }
    }
}
