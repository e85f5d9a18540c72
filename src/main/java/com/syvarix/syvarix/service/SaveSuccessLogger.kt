/*
 * Logs the received Boolean save result at error level under OneSignalPush.TAG.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object SaveSuccessLogger : Consumer<Boolean> {
    override fun accept(b: Boolean) {
        AppLog.e(OneSignalPush.TAG, " - пуш сохранен = $b - ")
    }
}
