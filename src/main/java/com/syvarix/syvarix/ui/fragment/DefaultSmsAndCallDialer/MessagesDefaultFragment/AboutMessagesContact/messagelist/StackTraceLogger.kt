/*
 * Prints the stack trace of an RxJava error passed to it, which must not be null.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.messagelist

import io.reactivex.functions.Consumer

object StackTraceLogger : Consumer<Throwable?> {
    @Throws(java.lang.Exception::class)
    override fun accept(throwable: Throwable?) {
        throwable!!.printStackTrace()
    }
}
