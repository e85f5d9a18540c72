/*
 * Maps a list of auto-reply rules to a new list of their tagName values in the same order. An
 * empty input gives an empty list.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function

private object RuleNamesMapper :Function<List<AutoReplyRule2>, ArrayList<String>>{
    override fun apply(t: List<AutoReplyRule2>): ArrayList<String> {
        val result = ArrayList<String>(t.size)
        t.forEach { result.add(it.tagName) }
        return result
    }
}
