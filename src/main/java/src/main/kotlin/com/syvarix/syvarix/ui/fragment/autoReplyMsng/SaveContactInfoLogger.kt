/*
 * Logs the emitted save result under the auto-reply tag.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

val SaveContactInfoLogger: Consumer<Boolean> = Consumer {
    AppLog.logger.info(AutoReplyMsgUtils.logTag, " - Save Contact info = $it- ")
}
