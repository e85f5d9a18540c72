/*
 * Logs the emitted save result under the auto-reply tag, with the same text as
 * SaveContactInfoLogger.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

val SaveContactInfoLoggerTwo: Consumer<Boolean> = Consumer {
    AppLog.logger.info(AutoReplyMsgUtils.logTag, " - Save Contact info = $it- ")
}
