/*
 * Acts as an Rx Function that turns each AutoReplyRef into a history query for the rule's bot and
 * that ref's receiver. The query is limited to messages newer than a start time chosen from the
 * shared IntRef period code. The IntRef is read on every apply call, so a new value set by its
 * owner takes effect on the next emission.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyHistoryMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRef
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.Observable
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref
import org.joda.time.DateTime

/**
 * Выполняет запрос истории сообщений начиная с момента,
 * который задаётся выбранным периодом timeWindow
 */
class HistoryWindowMapper(
    private val timeWindow: Ref.IntRef,
    private val chatBot: AutoReplyRule,
) : Function<AutoReplyRef, Observable<Pair<Int, AutoReplyMessage>>> {
    /**
     * queryHistory's nullable result is force-unwrapped, so a null from the history service throws
     * a NullPointerException here.
     */
    override fun apply(it: AutoReplyRef): Observable<Pair<Int, AutoReplyMessage>> = queryHistory(it)!!

    fun queryHistory(
        it: AutoReplyRef
    ): Observable<Pair<Int, AutoReplyMessage>>? {

        // A ref with no id is queried with the empty string as the receiver.
        val receiverId  = it.autoReplyId ?: ""

        // Время сейчас
        val time = DateTime.now().millis
        val bMetod  = timeWindow.element

        // Codes 1 to 7 mean 5 minutes, 15 minutes, 1 hour, 1 day, 1 week, 2 weeks and 1 month
        // back. Any other code, 0 included, falls back to one hour, like code 3. Example: code 2
        // at 12:30 gives a start of 12:15.
        val time2: Long = when (bMetod) {
            1 -> DateTime.now().minusMinutes(5).millis
            2 -> DateTime.now().minusMinutes(15).millis
            3 -> DateTime.now().minusHours(1).millis
            4 -> DateTime.now().minusDays(1).millis
            5 -> DateTime.now().minusWeeks(1).millis
            6 -> DateTime.now().minusWeeks(2).millis
            7 -> DateTime.now().minusMonths(1).millis
            else -> DateTime.now().minusHours(1).millis
        }

        // for debug
        val sTime = DateTime(time).toString("dd MMMM yyyy HH:mm")
        // Both formatted times feed only the log line and do not affect the query.
        val sTime2 = DateTime(time2).toString("dd MMMM yyyy HH:mm")
        AppLog.logger.info("TestChatBot2", " - flatMap 1 - Сейчас = $sTime - Поиск с $sTime2 - ")

        // Only the lower bound time2 is sent; the query has no upper bound.
        return AutoReplyHistoryMsgUtils.SharedInstance.historyService()
            .queryWindow(
                chatBot.id,
                receiverId,
                time2
            )
    }
}
