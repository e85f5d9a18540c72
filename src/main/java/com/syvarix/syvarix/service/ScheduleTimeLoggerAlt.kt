/*
 * Writes a constant error-level log line tagged with OneSignalPush.TAG, whatever Boolean arrives,
 * even null.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object ScheduleTimeLoggerAlt : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        AppLog.logger.e(
            OneSignalPush.TAG,
            " - пуш время планирования - "
        )
    }
}
