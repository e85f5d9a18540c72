/*
 * Prints the stack trace of a throwable; RxJava error callbacks can pass it.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import io.reactivex.functions.Consumer

object StackTracePrinter : Consumer<Throwable> {
    override fun accept(s: Throwable) {
        s.printStackTrace()
    }
}
