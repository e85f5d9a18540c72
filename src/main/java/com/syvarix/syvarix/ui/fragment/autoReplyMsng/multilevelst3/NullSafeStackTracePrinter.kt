/*
 * Prints the stack trace of a non-null throwable and ignores null.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import io.reactivex.functions.Consumer

object NullSafeStackTracePrinter : Consumer<Throwable> {
    override fun accept(s: Throwable?) {
        s?.printStackTrace()
    }
}
