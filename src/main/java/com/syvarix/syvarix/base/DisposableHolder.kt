package com.syvarix.syvarix.base

import io.reactivex.disposables.a
import io.reactivex.disposables.b

/**
 * clear() swaps in a fresh a(), so add() calls made after clear() go to the new one and not the
 * cleared one.
 */
open class DisposableHolder {
    private var disposables = a()

    protected fun add(subscription: b) {
        disposables.c(subscription)
    }

    fun clear() {
        disposables.d()
        disposables = a()
    }
}
