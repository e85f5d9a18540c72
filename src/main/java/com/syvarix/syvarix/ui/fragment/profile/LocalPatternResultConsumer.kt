/*
 * Handles the Boolean result of the stream PatternListConsumer subscribes to when stored patterns
 * exist. On true it records that first generation finished, pushes the profile to the presenter,
 * posts a pattern-state event, opens the SMS pattern pager, shows a success toast, and then has
 * CashbackPairConsumer create a cashback pattern if none is stored. On false it saves the profile
 * again with freshly built headers. The result is logged in both cases.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.patterns.PatternViewPagerFragment
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.PatternUtil
import org.jetbrains.anko.longToast
import io.reactivex.functions.Consumer

internal class LocalPatternResultConsumer(
        val patternListConsumer: PatternListConsumer
) : Consumer<Boolean> {

    override fun accept(b: Boolean) {
        if (b)
        {
            // Written before the activity-dependent steps, so the flag is stored even when those
            // steps are skipped.
            PrefHelper.getInstance().setFirstGenPatternsComplete(true)
            patternListConsumer.fragment.presenter.updateProfile(
                    patternListConsumer.profile
            )
            EventBus.getInstanceLazy().postUpdatePatternState()
            val mainActivity = patternListConsumer.fragment.mainActivity
            // The pager and the toast each need a live activity; when the fragment has none, the
            // step is skipped and the flow continues.
            mainActivity?.let { safeActivity ->
                with(PatternViewPagerFragment) {
                    val fragment = newInstance(
                            patternListConsumer.fragment.mainActivity,
                            PatternUtil.PatternType.sms
                    )
                    safeActivity.showFragment(fragment, getTag(), true)
                }
            }
            val activity = patternListConsumer.fragment.activity
            activity?.let {
                val message = patternListConsumer.fragment.getString(R.string.patterns_generate_successfully)
                it.longToast(message)
            }
            val patternSingle =
                    PatternUtil.getInstance().loadPatternById(
                            "cashback"
                    )
            // When loadPatternById returns null, the cashback check is skipped entirely.
            patternSingle?.subscribe(
                    CashbackPairConsumer(this)
            )
        } else {
            // The headers are built on each call, so every retry of the save uses current values.
            val headers = patternListConsumer.fragment.buildHeaders()
            patternListConsumer.fragment.saveProfileWithPatterns(
                    patternListConsumer.profile,
                    headers,
                    false
            )
        }
        AppLog.logger.e(
                "GetTamplate",
                "Pattern del gen upd = $b"
        )
    }
}
