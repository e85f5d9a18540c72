package com.syvarix.syvarix.model.local

import io.reactivex.functions.Consumer

/**
 * Rx error consumer that only prints the stack trace of failures.
 */
internal class StackTracePrinter7<T> : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }

    companion object {
        /**
         * A single shared instance serves every caller regardless of type argument.
         */
        val instance = StackTracePrinter7<Any>()
    }
}
