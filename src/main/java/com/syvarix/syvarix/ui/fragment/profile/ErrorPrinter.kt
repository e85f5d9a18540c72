/*
 * Rx error Consumer that prints the stack trace; ProfileLoadObserver uses it for auto-reply saves.
 */
package com.syvarix.syvarix.ui.fragment.profile

import io.reactivex.functions.Consumer

object ErrorPrinter : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
