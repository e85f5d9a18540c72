/*
 * Applies the same fold as ReplyListCollector to the pairs from toPages: successful rules are
 * split by isCompany into titles and texts, and a small state machine sets selectedIndex. It
 * starts at 0 and moves to 1 or 2 on the first flag. Any later flag that differs from the first
 * moves it to 3, which then never changes, and an empty list leaves 0.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function

object ReplySubListCollector : Function<List<Pair<Boolean, AutoReplyRule2>>, AutoReplyState> {
    override fun apply(it: List<Pair<Boolean, AutoReplyRule2>>): AutoReplyState {
        return AutoReplyState().apply {
            var state = 0
            it.forEach { pair ->
                val isOk = pair.first
                val rule = pair.second
                if (isOk) {
                    if (rule.isCompany)               // это заголовок
                        titles.add(rule.uuid)
                    else // относится к ранее выбранной теме
                        texts.add(rule.uuid)
                }
                state = when (state) {
                    0 -> {
                        if (isOk) 1 else 2
                    }
                    1 -> {
                        if (!isOk) 3 else state
                    }
                    2 -> {
                        if (isOk) 3 else state
                    }
                    else -> state
                }
            }
            this.selectedIndex = state
        }

    }


}
