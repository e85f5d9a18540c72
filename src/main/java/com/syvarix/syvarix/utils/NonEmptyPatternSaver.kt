/*
 * Passes a non-empty list to PatternUtil's validatePatterns and returns its Observable; an empty
 * list emits a single false without making that call.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.Observable
import io.reactivex.functions.Function

object NonEmptyPatternSaver : Function<List<SmsPattern>, Observable<Boolean>> {
    override fun apply(it: List<SmsPattern>): Observable<Boolean> {
        return when {
            it.isNotEmpty() -> PatternUtil.getInstance().validatePatterns(it)
            else -> Observable.just(false)
        }
    }
}
