/*
 * Process-wide bus that relays integer values from emitters to subscribers through one RxJava
 * PublishSubject, reached through a lazily created single instance. Subscribers see only values
 * emitted after they subscribe.
 */
package com.syvarix.syvarix.model.bus

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ChatBus {
    private var subject: PublishSubject<Int>? = PublishSubject.create()

    fun observe(): Observable<Int> {
        // If the subject is null, callers get an empty stream that completes at once instead of a
        // null.
        return subject ?: Observable.empty()
    }

    fun emit(sbj: Int) {
        println("new message")
        subject?.onNext(sbj)
    }

    companion object {
        private val instanceLazyRef: Lazy<ChatBus> = lazy { InstanceHolder.instance }

        val instance: ChatBus
            get() = instanceLazyRef.value

        fun instance() = instance
        val instanceLazy: ChatBus get() = instance
    }

    private object InstanceHolder {
        val instance = ChatBus()
    }
}
