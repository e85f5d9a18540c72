/*
 * Stream step that ignores the incoming integer and switches to the observable returned by
 * clearing the default patterns.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Function
import io.reactivex.Observable

object PatternUpdateMapper : Function<Int, Observable<Boolean>> {

    override fun apply(it: Int): Observable<Boolean> {
       return PatternUtil.getInstanceLazy().clearDefaultPatterns()
    }
}
