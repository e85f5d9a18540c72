/*
 * Logs a failed special-pattern save under PtrnCashBack, prints the trace, and reports it using
 * PatternUtil's tag.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Consumer

object SpecialPatternSaveErrorHandler : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        AppLog.logger.info(
            "PtrnCashBack",
            " - Error save spec ptr = ${error.message} - "
        )
        error.printStackTrace()
        CrashReporter.report("${PatternUtil.tag}_fUpdateSpecialPtrn", error)
    }
}
