/*
 * Logs a constant error-level line under SendMessengerUtils.TAG; the incoming Boolean value is
 * ignored.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object SendTimeLogger : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        AppLog.logger.e(
            SendMessengerUtils.TAG,
            " - пуш время отправки - "
        )
    }
}
