/*
 * Prints a throwable's stack trace, silently skipping a null value.
 */
package com.syvarix.syvarix.ui.activity.main

import io.reactivex.functions.Consumer

object NullSafeErrorLogger : Consumer<Throwable?> {
    override fun accept(e: Throwable?) {
        e?.printStackTrace()
    }
}
