/*
 * Success consumer that ignores its Boolean value and logs a fixed planning-time line under
 * OneSignalPush's tag.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object SecondPlannedPushLogger : Consumer<Boolean> {
    override fun accept(t: Boolean) {
        AppLog.logger.log(OneSignalPush.tag, " - пуш время планирования - ")
    }
}
