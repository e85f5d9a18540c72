/*
 * Logs the boolean result of a contact save under the shared AutoReplyMsgUtils tag, with no other
 * effect.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object SaveContactLogConsumer : Consumer<Boolean> {
    override fun accept(it: Boolean?) {
        AppLog.logger.info(AutoReplyMsgUtils.tag, " - Save Contact info = $it- ")
    }
}
