/*
 * Prints the stack trace of a failed save of the auto-reply send count, then logs its message
 * under AutoReplyMsgUtils.TAG.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object SendCountSaveErrorLogger: Consumer<Throwable>{
    override fun accept(t: Throwable) {
        t.printStackTrace()
        AppLog.logger.e(AutoReplyMsgUtils.TAG, "- Error save upd send autoreply count: ${t.message}-")
    }

}
