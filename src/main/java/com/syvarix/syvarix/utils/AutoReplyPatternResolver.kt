/*
 * Finds the auto-reply rule for an SMS pattern. An enabled pattern with alternate JSON is looked
 * up by that JSON, and the result is mapped through AutoReplyTextApplier. Any other pattern is
 * emitted unchanged.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import io.reactivex.functions.Function
import io.reactivex.Observable

/**
 * поиск правила для авто ответа.
 */
object AutoReplyPatternResolver : Function<SmsPattern, Observable<SmsPattern>> {

    override fun apply(pattern: SmsPattern): Observable<SmsPattern> {
        // Kotlin's infix and does not short-circuit, so isEnabled() is evaluated even when the
        // JSON is empty.
        return if (!pattern.getAltJson().isNullOrEmpty() and pattern.isEnabled()) {
            AutoReplyMsgUtils.getInstance().findRule(pattern.getAltJson().orEmpty())
                .map(AutoReplyTextApplier(pattern))
        } else {
            Observable.just(pattern)
        }
    }
}
