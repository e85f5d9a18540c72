package com.syvarix.syvarix.ui.fragment.journal

import io.reactivex.r.c_2

/**
 * Only prints the stack trace. Nothing is reported or rethrown.
 */
internal object PrintErrorConsumer : c_2<Throwable> {

    override fun a(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
