/*
 * Receives the trial-device status. If the status is active or not expired, it fetches
 * subscription info, observed on the main thread so TrialActivatedConsumer can update views, and
 * sends errors to ActivationErrorPrinter. It logs the active flag in every case.
 */
package com.syvarix.syvarix.ui.fragment.integration

import com.syvarix.syvarix.billing.subscription.SubscriptionStatus
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class TrialStateConsumer(val dialogListener: TrialDialogClickListener) : Consumer<SubscriptionStatus> {
    override fun accept(state: SubscriptionStatus) {
        state.isExpired
        if (state.isActive || !state.isExpired) {
            ApiClient.getInstance().getSubscriptionInfo().observeOn(AndroidSchedulers.mainThread()).subscribe(TrialActivatedConsumer(this), ActivationErrorPrinter)
        }
        AppLog.logInfo(IntegrationFragment.getTag(), " Response Activate trial 2 - state = ".plus(state.isActive))
    }
}
