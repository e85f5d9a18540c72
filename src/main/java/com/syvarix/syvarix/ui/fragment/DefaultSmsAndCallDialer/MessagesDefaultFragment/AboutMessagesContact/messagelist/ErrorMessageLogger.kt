/*
 * Writes an RxJava error to the app log under the "AlarmReceiver_SMS" tag, then prints its stack
 * trace.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.messagelist

import com.syvarix.syvarix.utils.AppLog

import io.reactivex.functions.Consumer

object ErrorMessageLogger : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        AppLog.logger.e("AlarmReceiver_SMS", " - ERROR = ${throwable.message}- ")
        throwable.printStackTrace()
    }
}
