/*
 * Error consumer for the fast-send SMS stream. It prints the stack trace and reports the error
 * under MessageFastSend.TAG plus ".sendSms FastSend".
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

internal object SendSmsErrorLogger : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        it.printStackTrace()

        val tag = MessageFastSend.TAG + ".sendSms FastSend"
        ErrorReporter.logError(tag, it)
    }
}
