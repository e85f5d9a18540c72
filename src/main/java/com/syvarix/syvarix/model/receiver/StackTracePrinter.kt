package com.syvarix.syvarix.model.receiver

import io.reactivex.r.c_2

/**
 * Error consumer for the delayed toast; it only prints.
 */
object StackTracePrinter : c_2<Throwable>
{
    override fun a(t: Throwable)
    {
        t.printStackTrace()
    }
}
