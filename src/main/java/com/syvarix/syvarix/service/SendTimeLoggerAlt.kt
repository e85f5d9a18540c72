/*
 * Writes a fixed error-level log line tagged with SendMessengerUtils.TAG, whatever Boolean
 * arrives, even null.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object SendTimeLoggerAlt : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        AppLog.logger.e(
            SendMessengerUtils.TAG,
            " - пуш время отправки - "
        )
    }
}
