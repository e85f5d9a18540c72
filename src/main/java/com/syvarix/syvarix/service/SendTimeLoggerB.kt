/*
 * Emits one constant error-level message under SendMessengerUtils.TAG and never reads the Boolean
 * it is given.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object SendTimeLoggerB : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        AppLog.logger.e(
            SendMessengerUtils.TAG,
            " - пуш время отправки - "
        )
    }
}
