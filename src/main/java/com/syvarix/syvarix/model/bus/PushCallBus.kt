/*
 * Process-wide bus that relays integer values through one RxJava PublishSubject, reached through a
 * lazily created single instance. Subscribers receive only values emitted after they subscribe.
 */
package com.syvarix.syvarix.model.bus

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class PushCallBus {
    private var subject: PublishSubject<Int>? = PublishSubject.create()

    fun observe(): Observable<Int> {
        return subject ?: Observable.empty()
    }

    /**
     * Prints a line to standard output, then forwards the value, and does nothing further when the
     * subject is null.
     */
    fun emit(sbj: Int) {
        println("new push_call")
        subject?.onNext(sbj)
    }

    companion object {
        private val instanceLazyRef: Lazy<PushCallBus> = lazy { InstanceHolder.instance }

        val instance: PushCallBus
            get() = instanceLazyRef.value

        @JvmName("instanceFun") fun getInstance() = instance
        val instanceLazy: PushCallBus get() = instance
    }

    private object InstanceHolder {
        val instance = PushCallBus()
    }
}
