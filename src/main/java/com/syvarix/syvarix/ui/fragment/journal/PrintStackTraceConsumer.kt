/*
 * Prints the stack trace of any error it receives to standard error.
 */
package com.syvarix.syvarix.ui.fragment.journal

import io.reactivex.functions.Consumer

internal object PrintStackTraceConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
