/*
 * Success handler for a sent SMS: logs the number from SendResult, shows the "delivered" toast and
 * records a license analytics event with the current config from ConfigUtil.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SendResult
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.functions.Consumer
import org.jetbrains.anko.toast

internal class SmsSentCallback(private val context: Context): Consumer<SendResult> {
    override fun accept(sendResult: SendResult) {
        AppLog.logger.log("WorkManagerForSmsTrySms", "Sms for ${sendResult.number} sent")
        context.toast(R.string.fragment_messages_journal_delivered)
        AnalyticsTracker(context.applicationContext).trackLicenseEvent(ConfigUtil.getInstanceLazy().getConfig())
    }
}
