/*
 * Chooses the next step from the number of stored SMS patterns: a non-empty list subscribes to the
 * fragment's after-save stream, and an empty one subscribes to its profile-creation stream. Both
 * result consumers receive this object and read the fragment and profile back through it.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal class PatternListConsumer(
        val fragment: ProfileFragment,
        val profile: BusinessCard
) : Consumer<List<SmsPattern>> {
    override fun accept(list: List<SmsPattern>) {
        AppLog.logger.e(
                "GetTamplate",
                "Pattern getLocal = ${list.size}"
        )
        if (list.size > 0) {
            fragment.observeAfterSave().subscribe(
                    LocalPatternResultConsumer(this),
                    LocalPatternErrorConsumer
            )
        } else {
            fragment.createProfileObservable().subscribe(
                    RemotePatternResultConsumer(this),
                    RemotePatternErrorConsumer
            )
        }
    }
}
