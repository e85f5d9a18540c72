/*
 * Handles each successful SendResult from an Rx SMS send: it logs the recipient, then records a
 * license analytics event with the current config through the application context.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.model.SendResult
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.functions.Consumer

class SmsSentConsumer(private val context: Context) : Consumer<SendResult> {
    override fun accept(result: SendResult) {
        AppLog.logger.info("SMS util from Journal", "Sms for ${result.recipient} sent")
        AnalyticsTracker(context.applicationContext).trackLicenseEvent(ConfigUtil.instanceLazy.config)
    }
}
