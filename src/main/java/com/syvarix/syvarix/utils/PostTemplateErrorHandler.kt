/*
 * Logs a failed template post, prints its stack trace and sends it to CrashReporter.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Consumer

object PostTemplateErrorHandler : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        AppLog.logger.info("GetTamplate", "Post response template throwable = $t")
        t?.printStackTrace()
        CrashReporter.report("Error Post Pattern from server", t)
    }
}
