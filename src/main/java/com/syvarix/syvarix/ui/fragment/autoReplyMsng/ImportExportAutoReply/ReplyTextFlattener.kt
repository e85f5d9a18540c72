/*
 * Concatenates the per-reply id lists in order, so [[a,b],[],[c]] becomes [a,b,c]; empty input
 * gives an empty list.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.ImportExportAutoReply

internal object ReplyTextFlattener {
    fun flattenReplies(it: List<List<String>>): List<String> {
        val list = mutableListOf<String>()
        for (replyIds in it) {
            for (replyId in replyIds) {
                list.add(replyId)
            }
        }

        return list
    }
}
