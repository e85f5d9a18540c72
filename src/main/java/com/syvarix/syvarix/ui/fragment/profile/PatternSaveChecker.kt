/*
 * Rx Function whose result does not depend on its incoming Boolean: it returns PatternUtil's
 * validatePatterns Observable for the list given at construction.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Function
import io.reactivex.Observable

class PatternSaveChecker(private val list: ArrayList<SmsPattern>) :
    Function<Boolean, Observable<Boolean>> {
    override fun apply(o: Boolean): Observable<Boolean> {
        return PatternUtil.instanceLazy.validatePatterns(list)
    }
}
