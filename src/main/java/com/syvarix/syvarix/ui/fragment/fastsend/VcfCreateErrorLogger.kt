/*
 * Error consumer for VCF generation. It logs only the throwable's message at error level under
 * MessageFastSend.TAG and drops the stack trace.
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object VcfCreateErrorLogger : Consumer<Throwable> {
    override fun accept(
        it: Throwable
    ) {
        AppLog.logger.error(
            MessageFastSend.TAG,
            " - ERROR Создание  VCF файла error.msg = ${it.message} - "
        )
    }
}
