/*
 * Filter used after HistoryWindowMapper that keeps only pairs whose first value is 1.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Predicate
import kotlin.Pair

object ReplyCountPredicate : Predicate<Any> {
    /**
     * Generics are erased, so the cast checks only that the item is a Pair. Any other type throws
     * ClassCastException.
     */
    override fun test(item: Any) = isFirstOne(item as Pair<Int, AutoReplyMessage>)

    fun isFirstOne(it: Pair<Int, AutoReplyMessage>): Boolean {
        AppLog.logger.info("TestChatBot2", " - takeFirst it.isNotNull = "
                + (it.first == 1) + " - ")
        return it.first == 1
    }
}
