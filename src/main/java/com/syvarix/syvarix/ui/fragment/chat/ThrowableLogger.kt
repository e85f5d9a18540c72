/*
 * Logs an Rx error by printing its stack trace and ignores null.
 */
package com.syvarix.syvarix.ui.fragment.chat

import io.reactivex.functions.Consumer

object ThrowableLogger : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        t?.printStackTrace()
    }
}
