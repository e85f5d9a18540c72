/*
 * Handles a stream error only by printing its stack trace.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Consumer

internal object StackTraceConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }

}
