/*
 * Error consumer that prints the stack trace, with the same behaviour as StackTraceLogger.
 */
package com.syvarix.syvarix.ui.activity.main

import io.reactivex.functions.Consumer

object ThrowableTracePrinter : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
