/*
 * Handles a failed delete-all-replies stream by printing the stack trace and then logging a fixed
 * error line tagged AutoReplySettingsFrg.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object AutoReplyDeleteErrorHandler : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        e.printStackTrace()
        AppLog.logger.e("AutoReplySettingsFrg", " - ERROR Delete All Reply - ")
    }

}
