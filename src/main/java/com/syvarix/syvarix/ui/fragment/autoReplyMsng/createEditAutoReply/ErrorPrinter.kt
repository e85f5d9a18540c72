/*
 * Handles an error from a reactive stream by printing its stack trace and nothing more.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import io.reactivex.functions.Consumer

object ErrorPrinter : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
