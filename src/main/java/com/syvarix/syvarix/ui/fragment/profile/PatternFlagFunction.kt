/*
 * Ignores the incoming Int and switches to the Observable returned by clearing all stored patterns
 * through PatternUtil.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.Observable
import io.reactivex.functions.Function

internal object PatternFlagFunction : Function<Int, Observable<Boolean>> {

    override fun apply(it: Int): Observable<Boolean> {
        return PatternUtil.getInstance().clearAllPatterns()
    }
}
