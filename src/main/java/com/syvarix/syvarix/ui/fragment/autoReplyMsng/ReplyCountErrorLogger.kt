/*
 * Error consumer that prints the stack trace of a failed reply-count save and logs the error's
 * message.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object ReplyCountErrorLogger : Consumer<Throwable> {
   override fun accept(t: Throwable) {
        t.printStackTrace()
        AppLog.logger.info(AutoReplyMsgUtils.tag, "- Error save upd send autoreply count: ${t.message}-")
   }
}
