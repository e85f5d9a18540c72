/*
 * Writes one fixed error-level log line under OneSignalPush's tag; the Boolean value is never
 * used.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object ScheduleTimeLogger : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        AppLog.logger.e(
            OneSignalPush.TAG,
            " - пуш время планирования - "
        )
    }
}
