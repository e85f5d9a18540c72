/*
 * Maps a rule-lookup pair onto the captured pattern. When the first element equals 1, the
 * pattern's text is replaced by the rule's outgoing text; otherwise the pattern passes through
 * untouched.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function

/**
 * При Авто ответе, смотрим, надо ли в ответе изменить текст pattern.
 */
class AutoReplyTextApplier(
    private val pattern: SmsPattern
) : Function<Pair<Int, AutoReplyRule2?>, SmsPattern> {

    override fun apply(pair: Pair<Int, AutoReplyRule2?>): SmsPattern {
        return if (pair.first == 1) {
            // A null rule or null outgoing text keeps the existing text, and the same pattern
            // object is mutated.
            pattern.setText(pair.second?.outgoingText ?: pattern.getText())
            pattern
        } else {
            pattern
        }
    }
}
