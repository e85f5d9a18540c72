/*
 * Handles the Boolean result of the profile-creation stream that PatternListConsumer subscribes to
 * when no stored patterns exist. It mirrors LocalPatternResultConsumer step for step but uses
 * RemoteCashbackPairConsumer for the cashback check. True marks first generation complete, updates
 * the profile, signals listeners, and shows the SMS pattern pager and a toast. False saves the
 * profile again with freshly built headers.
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

internal class RemotePatternResultConsumer(
        val patternListConsumer: PatternListConsumer
) : Consumer<Boolean> {

    override fun accept(b: Boolean) {
        if (b) {
            // Written first, so the flag holds even when the later UI steps are skipped because
            // there is no activity.
            PrefHelper.getInstance().setFirstGenPatternsComplete(true)
            patternListConsumer.fragment.presenter.updateProfile(
                    patternListConsumer.profile
            )
            EventBus.getInstanceLazy().postUpdatePatternState()
            val mainActivity = patternListConsumer.fragment.mainActivity
            mainActivity?.let { mActivity ->
                with(PatternViewPagerFragment) {
                    val fragment = newInstance(
                            patternListConsumer.fragment.mainActivity,
                            PatternUtil.PatternType.sms
                    )
                    mActivity.showFragment(fragment, getTag(), true)
                }
            }
            val activity = patternListConsumer.fragment.activity
            activity?.let {
                val message = patternListConsumer.fragment.getString(R.string.patterns_generate_successfully)
                it.longToast(message)
            }
            val patternSingle =
                    PatternUtil.getInstance().loadPatternById("cashback")
            // Subscribed after the UI steps; a pattern is created only when the lookup finds none
            // stored.
            patternSingle?.subscribe(RemoteCashbackPairConsumer(this))
        } else {
            val headers = patternListConsumer.fragment.buildHeaders()
            patternListConsumer.fragment.saveProfileWithPatterns(
                    patternListConsumer.profile,
                    headers,
                    false
            )
        }
        // Logged in both branches, after either the success work or the resave has been started.
        AppLog.logger.e(
                "GetTamplate",
                "Pattern gen upd main = $b"
        )
    }
}
