/*
 * Turns a delete result pair into a localized status line and appends it, after a newline, to the
 * shared result string, then logs it.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.R
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer
import kotlin.Pair
import kotlin.jvm.internal.Ref

class OnDeleteResult(
    private val result: Ref.ObjectRef<String>,
    private val handler: ReplyActionHandler,
    capturedRef: Ref.ObjectRef<*>
) : Consumer<Pair<Int, String?>> {
    override fun accept(pair: Pair<Int, String?>) {
        val msgText = when (pair.first) {
            // Flag 1 inserts the count carried in second into the string, using "0" when it is
            // null. Flags 0 and -1 pick separate messages, and any other flag gives a fixed error
            // text.
            1 -> handler.runner.context.getString(R.string.reply_info_deleted_end, pair.second ?: "0")
            0 -> handler.runner.context.getString(R.string.reply_info_deleted_nothing)
            -1 -> handler.runner.context.getString(R.string.reply_info_deleted_nothing1)
            else -> "Error 201"
        }
        result.apply { element += "\n" + msgText }
        AppLog.logger.info("TAG_INFO_TEST", " -- fDeleteAllAutoReplyFromMtbkv subs " +
                "Удаление автоответов = " + "$msgText" + " --")
    }
}
