/*
 * Ignores the incoming string and returns PatternUtil's observable of all loaded patterns.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.reactivex.Observable

object PatternListFetcher : Function<String, Observable<List<SmsPattern>>> {

    override fun apply(t: String): Observable<List<SmsPattern>> {
        return PatternUtil.instance.loadAllPatterns()
    }
}
