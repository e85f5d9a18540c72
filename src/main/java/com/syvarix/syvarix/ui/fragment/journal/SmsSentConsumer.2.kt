package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import com.syvarix.syvarix.model.SendResult
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

/**
 * Success handler for an SMS send: logs the recipient number and sends a license analytics event
 * built from the current config.
 */
class SmsSentConsumer(tag: String, ref: Ref.ObjectRef<CallLogItem>, val context: Context) : Consumer<SendResult> {
    override fun accept(result: SendResult) {
        AppLog.logger.e("SMS util from Journal", "Sms for ${result.number} sent")

        AnalyticsTracker(context).trackLicenseEvent(ConfigUtil.getInstanceLazy().config)
    }
}
