/*
 * Error consumer for the subscription-info request. It prints the stack trace and ignores a null
 * throwable.
 */
package com.syvarix.syvarix.ui.fragment.integration

import io.reactivex.functions.Consumer

object ActivationErrorPrinter : Consumer<Throwable> {

    override fun accept(e: Throwable?) {
        e?.printStackTrace()
    }

}
