/*
 * Flips the seen flag of its SmsMessageItem on each click; MessagesAdapter attaches it to the
 * selection box of rows whose folderType is neither 1 nor 100.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms

import android.view.View

import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsMessageItem

internal class CheckBoxClickListenerI(private val message: SmsMessageItem) : View.OnClickListener {
    override fun onClick(view: View) {
        message.seen = !message.seen
    }
}
