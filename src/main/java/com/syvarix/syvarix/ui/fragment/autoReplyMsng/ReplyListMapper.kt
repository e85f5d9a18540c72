/*
 * Wraps the filtered list into the flag pair that LoadTemplatesFlatMap reads: flag 0 with no list,
 * or flag 1 with the list.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import io.reactivex.functions.Function
import kotlin.Pair

object ReplyListMapper
    : Function<List<Pair<Int, AutoReplyMessage>>, Pair<Int, List<Pair<Int, AutoReplyMessage>>?>> {

    override fun apply(it: List<Pair<Int, AutoReplyMessage>>) =
        wrapSubsCount(it)

    fun wrapSubsCount(it: List<Pair<Int, AutoReplyMessage>>): Pair<Int, List<Pair<Int, AutoReplyMessage>>?>
            = if (it.isEmpty()) Pair(0, null) else Pair(1, it)

}
