/*
 * Handles the subscription status returned by trial activation. If the status is active or not
 * expired, it starts device registration and sends the result to RegisterTrialSuccessConsumer or
 * RegisterTrialErrorConsumer; otherwise it only logs a skip. On both paths it finishes by logging
 * the isActive flag.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.billing.subscription.SubscriptionStatus
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object TrialActivationConsumer : Consumer<SubscriptionStatus> {

    override fun accept(subscriptionStatus: SubscriptionStatus) {

        // True when the subscription is not expired; this value is used only in the log lines.
        val isAktiv = !subscriptionStatus.isExpired

        AppLog.e("TestActivateMT", " - fcreateDeviceActivateTrial2 subs - isExp = $isAktiv - ")

        // The infix or evaluates both sides, and registration is skipped only for the combination
        // isActive false and isExpired true. For example, with isActive false and isExpired false,
        // registration still runs.
        if (subscriptionStatus.isActive or !subscriptionStatus.isExpired) {
            AppLog.e("TestActivateMT", " - старт регистрации - isExp = $isAktiv -  it.state = ${subscriptionStatus.isActive} - ")
            ApiClient.getInstance()
                    .registerDevice()
                    .subscribe(RegisterTrialSuccessConsumer, RegisterTrialErrorConsumer)
        } else {
            AppLog.e("TestActivateMT", " - НЕ регистрируем - isExp = $isAktiv -  it.state = ${subscriptionStatus.isActive} - ")

        }
        AppLog.e("TestActivateMT", " - итог Активации дополнительного тестового периода - = ${subscriptionStatus.isActive}")

    }
}
