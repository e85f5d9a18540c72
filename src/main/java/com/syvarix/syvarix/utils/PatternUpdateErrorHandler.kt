/*
 * Handles failures of the template put request. Every error is logged, an HTTP 404 makes
 * PatternUtil clean up patterns, and an unknown host adds a log line.
 */
package com.syvarix.syvarix.utils

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.functions.Consumer
import java.net.UnknownHostException

object PatternUpdateErrorHandler : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        AppLog.logger.info(
            "GetTamplate",
            "Put response template throwable = $t"
        )
        // The two checks are separate ifs, but one throwable cannot match both types.
        if (t is HttpException && t.code() == 404) {
            PatternUtil.instance.cleanupPatterns()
        }
        if (t is UnknownHostException) {
            AppLog.logger.info(
                "GetTamplate",
                "Error pattern upd UnknownHostException = $t"
            )
        }
    }
}
