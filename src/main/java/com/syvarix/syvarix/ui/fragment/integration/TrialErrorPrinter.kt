/*
 * Error consumer for the trial-device request; it prints the stack trace and nothing else.
 */
package com.syvarix.syvarix.ui.fragment.integration

import io.reactivex.functions.Consumer

object TrialErrorPrinter : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        e.printStackTrace()

    }

}
