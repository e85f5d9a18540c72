/*
 * Reacts to each successful SMS send from the journal by logging the recipient's phone number. It
 * then builds a fresh AnalyticsTracker from the stored context and records a license event with
 * the current config, which may be null.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import com.syvarix.syvarix.model.SendResult
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

internal class SmsSentConsumer(private val context: Context) : Consumer<SendResult> {
    constructor(tag: String, ref: Ref.ObjectRef<CallLogItem>, context: Context) : this(context)

    override fun accept(result: SendResult) {
        AppLog.logger.info("SMS util from Journal", "Sms for " + result.phoneNumber + " sent")
        AnalyticsTracker(context).trackLicenseEvent(ConfigUtil.instance.getConfig())
    }
}
