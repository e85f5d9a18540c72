/*
 * Handles stream errors only by printing the throwable's stack trace.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Consumer

internal object ErrorPrinter:  Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }

}
