package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.j_2

internal object PatternFlagFunction : io.reactivex.r.d_2<Int, j_2<Boolean>> {

    /**
     * The Int input is ignored; every call clears all patterns.
     */
    override fun a(it: Int): j_2<Boolean> {
        return PatternUtil.getInstance().clearAllPatterns()
    }
}
