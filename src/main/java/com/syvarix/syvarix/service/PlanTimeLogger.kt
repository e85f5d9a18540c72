/*
 * Logs a fixed error-level message under OneSignalPush's tag and ignores the Boolean it receives.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object PlanTimeLogger : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        AppLog.logger.e(
            OneSignalPush.TAG,
            " - пуш время планирования - "
        )
    }
}
