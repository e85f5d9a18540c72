/*
 * Zip function that regroups a (state, flag) pair and a template into (state, (flag, template)),
 * keeping the Int outermost without changing any value.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AutoReplyTemplate
import io.reactivex.functions.BiFunction

object ReplyStateQrZipper : BiFunction<Pair<Int, Boolean>, AutoReplyTemplate, Pair<Int, Pair<Boolean, AutoReplyTemplate>>> {
    override fun apply(
        prSaveArrayReply: Pair<Int, Boolean>,
        qrCodeGenData: AutoReplyTemplate
    ): Pair<Int, Pair<Boolean, AutoReplyTemplate>> {
        return prSaveArrayReply.first to (prSaveArrayReply.second to qrCodeGenData)
    }
}
