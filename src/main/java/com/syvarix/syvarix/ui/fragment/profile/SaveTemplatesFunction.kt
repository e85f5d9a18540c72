/*
 * Ignores its Unit input and returns PatternUtil's validation stream for the list captured at
 * construction, so validation sees the list's contents at the time apply runs.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class SaveTemplatesFunction(private val list: ArrayList<SmsPattern>) :
        Function<Unit, Observable<Boolean>> {

    override fun apply(it: Unit): Observable<Boolean> {
        return PatternUtil.getInstance().validatePatterns(list)
    }
}
