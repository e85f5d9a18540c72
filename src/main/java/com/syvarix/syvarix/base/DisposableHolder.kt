package com.syvarix.syvarix.base

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * clear() swaps in a fresh CompositeDisposable(), so add() calls made after clear() go to the new one and not the
 * cleared one.
 */
open class DisposableHolder {
    private var disposables = CompositeDisposable()

    protected fun add(subscription: Disposable) {
        disposables.add(subscription)
    }

    fun clear() {
        disposables.clear()
        disposables = CompositeDisposable()
    }
}
