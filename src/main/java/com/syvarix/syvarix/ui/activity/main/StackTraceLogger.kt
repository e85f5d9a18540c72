/*
 * RxJava error consumer that prints the non-null throwable's stack trace.
 */
package com.syvarix.syvarix.ui.activity.main

import io.reactivex.functions.Consumer

object StackTraceLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
