/*
 * Logs the received Boolean scheduling result at error level under OneSignalPush.TAG, interpolated
 * into a fixed message.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object ScheduleSuccessLogger : Consumer<Boolean> {
    override fun accept(b: Boolean) {
        AppLog.e(OneSignalPush.TAG, " - пуш время планирования it = $b - ")
    }
}
