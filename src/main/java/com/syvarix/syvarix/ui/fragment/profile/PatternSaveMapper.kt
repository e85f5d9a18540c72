/*
 * Rx Function with the same body as PatternSaveChecker: it ignores its Boolean input and returns
 * validatePatterns for the constructor's list.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Function
import io.reactivex.Observable

class PatternSaveMapper(private val list: ArrayList<SmsPattern>) :
    Function<Boolean, Observable<Boolean>> {
    override fun apply(o: Boolean): Observable<Boolean> {
        return PatternUtil.instanceLazy.validatePatterns(list)
    }
}
