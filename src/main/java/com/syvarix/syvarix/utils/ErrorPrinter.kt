/*
 * Rx error consumer that prints each throwable's stack trace.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Consumer

object ErrorPrinter : Consumer<Throwable> {
    override fun accept(th: Throwable) {
        th.printStackTrace()
    }
}
