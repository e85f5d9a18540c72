/*
 * Success handler that logs the sent number and records a license analytics event, without a
 * toast; WorkManagerAmoOnlySms uses it when the message has a non-empty extra.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.model.SendResult
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.functions.Consumer

internal class SmsSentCounterCallback(private val context: Context): Consumer<SendResult> {
    override fun accept(sendResult: SendResult) {
        AppLog.logger.log("SMS util from Journal", "Sms for ${sendResult.number} sent")
        AnalyticsTracker(context.applicationContext).trackLicenseEvent(ConfigUtil.getInstanceLazy().getConfig())
    }
}
