/*
 * Shared RxJava error consumer for SMS sends: it prints the stack trace, then passes the throwable
 * to ErrorReporter under the chat tag plus ".sendSmsChat".
 */
package com.syvarix.syvarix.model.receiver

import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms.SmsChatContacts
import com.syvarix.syvarix.utils.ErrorReporter

import io.reactivex.functions.Consumer

object SmsChatErrorHandler : Consumer<Throwable>
{
    override fun accept(t: Throwable?)
    {
        t?.printStackTrace()

        ErrorReporter
            .logError( "${SmsChatContacts.TAG}.sendSmsChat", t!! )
    }
}
