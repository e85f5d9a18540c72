/*
 * Prints the stack trace of a possibly null throwable, and only when one is actually present.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import io.reactivex.functions.Consumer

object NullSafeErrorPrinter : Consumer<Throwable?> {
    override fun accept(t: Throwable?) {
        t?.printStackTrace()
    }
}
