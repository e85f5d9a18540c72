package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Consumer

internal class CashbackPairConsumer(
        private val parent: LocalPatternResultConsumer
) : Consumer<Pair<Int, SmsPattern?>?> {

    /**
     * Pairs that carry a pattern are ignored, so an existing cashback pattern is never recreated
     * or changed.
     */
    override fun accept(pair: Pair<Int, SmsPattern?>?) {
        // No stored cashback pattern yet: create it for the profile
        if (pair?.second == null) {
            val profile = parent.patternListConsumer.profile
            val patUtilSnapshot = PatternUtil.getInstance()
            patUtilSnapshot.createCashBackPattern(profile)
        }
    }
}
