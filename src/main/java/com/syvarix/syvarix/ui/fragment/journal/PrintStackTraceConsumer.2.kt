package com.syvarix.syvarix.ui.fragment.journal

import io.reactivex.functions.Consumer

/**
 * Error handler that only prints the stack trace; nothing is reported.
 */
object PrintStackTraceConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
