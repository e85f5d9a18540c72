/*
 * Error consumer for the search-filter stream of NewMessageFragment; it prints the stack trace and
 * reports under the fragment tag plus ".smsCounter".
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.contacts

import com.syvarix.syvarix.utils.ErrorReporter

import io.reactivex.functions.Consumer

object SmsCounterErrorHandler : Consumer<Throwable> {


    override fun accept(error: Throwable) {
        error.printStackTrace()
        ErrorReporter.report(NewMessageFragment.getTag() + ".smsCounter", error)
    }
}
