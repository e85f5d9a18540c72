/*
 * RxJava Function used by loadClients that returns the incoming pair object itself, cast to the
 * type with a nullable MutableList, without copying it or changing its values.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule as ChatBotCommands
import io.reactivex.functions.Function
import kotlin.Pair

internal object ClientPairMapper: Function<Pair<Int, List<ChatBotCommands>>, Pair<Int, MutableList<ChatBotCommands>?>> {


    override fun apply(use: Pair<Int, List<ChatBotCommands>>): Pair<Int, MutableList<ChatBotCommands>?> {
        val pair = use as Pair<Int,MutableList<ChatBotCommands>?>
        return pair
    }
}
