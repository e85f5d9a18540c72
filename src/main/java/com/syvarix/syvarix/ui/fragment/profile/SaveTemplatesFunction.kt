package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.j_2

internal class SaveTemplatesFunction(private val list: ArrayList<SmsPattern>) :
        io.reactivex.r.d_2<Unit, j_2<Boolean>> {

    /**
     * The Unit input is ignored; every call validates the list captured at construction.
     */
    override fun a(it: Unit): j_2<Boolean> {
        return PatternUtil.getInstance().validatePatterns(list)
    }
}
