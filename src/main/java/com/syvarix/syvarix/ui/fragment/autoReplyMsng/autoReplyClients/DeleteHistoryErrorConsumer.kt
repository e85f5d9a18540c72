/*
 * Logs a throwable's message under the chat-bot tag; it serves as the doOnError step when a
 * contact's history is deleted.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients

import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ECLogTags
import io.reactivex.functions.Consumer

object DeleteHistoryErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        AppLog.logger.e(ECLogTags.TAG_CHAT_BOT.name, " - error delete hisory contact = " + "${throwable.message} - ")
    }
}
