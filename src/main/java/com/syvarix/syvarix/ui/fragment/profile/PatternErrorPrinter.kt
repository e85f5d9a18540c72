/*
 * Rx error Consumer that prints the stack trace of each Throwable.
 */
package com.syvarix.syvarix.ui.fragment.profile

import io.reactivex.functions.Consumer

object PatternErrorPrinter : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
