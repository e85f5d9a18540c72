/*
 * Creates the cashback pattern for the profile reached through RemotePatternResultConsumer when
 * the lookup pair is null or carries no pattern; an existing pattern is left untouched.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Consumer

internal class RemoteCashbackPairConsumer(
        private val parent: RemotePatternResultConsumer
) : Consumer<Pair<Int, SmsPattern?>?> {

    override fun accept(pair: Pair<Int, SmsPattern?>?) {
        if (pair?.second == null) {

            val profile = parent.patternListConsumer.profile
            PatternUtil.getInstance().createCashBackPattern(profile)

        }
    }
}
