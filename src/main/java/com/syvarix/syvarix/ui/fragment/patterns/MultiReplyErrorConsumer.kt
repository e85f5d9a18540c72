/*
 * RxJava error handler that logs only the throwable's message, not its stack trace, under the
 * fragment's TAG; one shared instance.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

class MultiReplyErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // The string template prints "null" when the throwable carries no message.
        AppLog.logger.error(EditPatternFragment.TAG, " - Error get MultyReply for select pattern - \n${error.message}")
    }

    companion object {
        val instance = MultiReplyErrorConsumer()
    }
}
