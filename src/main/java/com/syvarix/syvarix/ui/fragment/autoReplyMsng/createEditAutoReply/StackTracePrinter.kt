/*
 * Rx error consumer that only prints the throwable's stack trace, nothing more.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import io.reactivex.functions.Consumer

internal object StackTracePrinter : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
