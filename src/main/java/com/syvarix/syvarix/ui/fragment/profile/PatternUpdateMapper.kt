package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Function
import io.reactivex.j_2

/**
 * Ignores the incoming Int and always switches to the clearDefaultPatterns stream.
 */
object PatternUpdateMapper : Function<Int, j_2<Boolean>> {

    override fun apply(it: Int): j_2<Boolean> {
       return PatternUtil.getInstanceLazy().clearDefaultPatterns()
    }
}
