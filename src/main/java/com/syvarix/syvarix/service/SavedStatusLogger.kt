/*
 * Logs the received Boolean at error level under OneSignalPush's tag; a null value prints as null.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object SavedStatusLogger : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        AppLog.logger.e(
            OneSignalPush.TAG,
            " - пуш сохранен = $t - "
        )
    }
}
