package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Function
import io.reactivex.j_2

/**
 * Validates the list held by reference, so whatever was added before the call counts.
 */
class PatternSaveMapper(private val list: ArrayList<SmsPattern>) :
    Function<Boolean, j_2<Boolean>> {
    override fun apply(o: Boolean): j_2<Boolean> {
        return PatternUtil.instanceLazy.validatePatterns(list)
    }
}
