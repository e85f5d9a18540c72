/*
 * RxJava error handler that prints each throwable's stack trace, shared through one companion
 * instance.
 */
package com.syvarix.syvarix.ui.fragment.journal

import io.reactivex.functions.Consumer

class JournalErrorLogger<T> : Consumer<Throwable> {
    companion object {
        val instance = JournalErrorLogger<Throwable>()
    }

    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
