/*
 * Error handler for the profile-creation branch that logs the throwable under the shared tag and
 * leaves all state unchanged.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object RemotePatternErrorConsumer : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        AppLog.logger.e(
                "GetTamplate",
                "Error Pattern gen upd main = $error"
        )
    }
}
