/*
 * Logs a fixed error-level message under SendMessengerUtils's tag each time a Boolean, including
 * null, arrives.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object SendMessengerPlanLogger : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        AppLog.logger.e(
            SendMessengerUtils.TAG,
            " - пуш время планирования - "
        )
    }
}
