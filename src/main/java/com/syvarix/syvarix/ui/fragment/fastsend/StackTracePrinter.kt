/*
 * Error consumer that only prints the throwable's stack trace, with no log entry, report or
 * visible effect.
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import io.reactivex.functions.Consumer

internal object StackTracePrinter : Consumer<Throwable> {
    private fun invoke(
        it: Throwable,
    ) {
        it.printStackTrace()
    }

    override fun accept(
        t: Throwable
    ) {
        invoke(
            it = t
        )
    }
}
