/*
 * Logs a fixed scheduling message at error level under OneSignalPush.TAG and ignores the Boolean
 * it receives.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object PlainScheduleSuccessLogger : Consumer<Boolean> {
    override fun accept(b: Boolean) {
        AppLog.e(OneSignalPush.TAG, " - пуш время планирования - ")
    }
}
