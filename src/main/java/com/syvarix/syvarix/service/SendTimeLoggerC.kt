/*
 * Logs the same fixed error-level line under SendMessengerUtils.TAG for every Boolean received,
 * including null.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object SendTimeLoggerC : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        AppLog.logger.e(
            SendMessengerUtils.TAG,
            " - пуш время отправки - "
        )
    }
}
