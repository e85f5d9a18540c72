/*
 * RxJava error consumer that only prints the throwable's stack trace.
 */
package com.syvarix.syvarix.ui.fragment.journal

import io.reactivex.functions.Consumer

internal object StackTraceLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
