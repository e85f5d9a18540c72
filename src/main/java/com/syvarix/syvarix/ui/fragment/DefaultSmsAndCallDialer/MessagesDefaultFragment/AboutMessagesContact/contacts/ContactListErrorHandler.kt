/*
 * Reports failures from the background contact load in NewMessageFragment by printing the stack
 * trace and passing the throwable to ErrorReporter under the fragment tag plus a suffix.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.contacts

import com.syvarix.syvarix.utils.ErrorReporter

import io.reactivex.functions.Consumer

object ContactListErrorHandler : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        error.printStackTrace()
        ErrorReporter.report(NewMessageFragment.getTag() + "+getContactListNewMessage", error)
    }
}
