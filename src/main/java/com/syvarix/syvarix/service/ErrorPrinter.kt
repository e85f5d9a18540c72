/*
 * Prints a throwable's stack trace; a null throwable is silently ignored.
 */
package com.syvarix.syvarix.service

import io.reactivex.functions.Consumer

object ErrorPrinter : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        t?.printStackTrace()
    }
}
