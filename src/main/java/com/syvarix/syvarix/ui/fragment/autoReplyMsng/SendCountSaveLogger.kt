/*
 * Logs a fixed message under AutoReplyMsgUtils.TAG for each result and ignores the boolean value
 * itself.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object SendCountSaveLogger : Consumer<Boolean>{
    override fun accept(t: Boolean) {
        AppLog.logger.e(AutoReplyMsgUtils.TAG, "- save upd send autoreply count -")
    }

}
