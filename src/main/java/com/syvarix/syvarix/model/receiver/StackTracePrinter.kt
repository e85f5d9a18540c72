/*
 * RxJava error consumer that only prints the throwable's stack trace.
 */
package com.syvarix.syvarix.model.receiver

import io.reactivex.functions.Consumer

object StackTracePrinter : Consumer<Throwable>
{
    override fun accept(t: Throwable)
    {
        t.printStackTrace()
    }
}
