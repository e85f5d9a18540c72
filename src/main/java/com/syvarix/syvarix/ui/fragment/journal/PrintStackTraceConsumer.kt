package com.syvarix.syvarix.ui.fragment.journal

import io.reactivex.r.c_2

/**
 * Only prints the stack trace. The error is neither reported nor rethrown.
 */
internal object PrintStackTraceConsumer : c_2<Throwable> {

    override fun a(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
