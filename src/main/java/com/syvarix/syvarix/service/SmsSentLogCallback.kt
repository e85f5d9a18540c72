/*
 * Success handler with the same body as SmsSentCounterCallback, logging the number and recording a
 * license analytics event; WorkManagerAmoOnlySms uses it for messages whose extra is null or
 * empty.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.model.SendResult
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.functions.Consumer

internal class SmsSentLogCallback(private val context: Context): Consumer<SendResult> {
    override fun accept(sendResult: SendResult) {
        AppLog.logger.log("SMS util from Journal", "Sms for ${sendResult.number} sent")
        AnalyticsTracker(context.applicationContext).trackLicenseEvent(ConfigUtil.getInstanceLazy().getConfig())
    }
}
