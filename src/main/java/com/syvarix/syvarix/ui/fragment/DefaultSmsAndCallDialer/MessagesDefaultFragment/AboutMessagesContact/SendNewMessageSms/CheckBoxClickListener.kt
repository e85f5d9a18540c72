/*
 * Flips the seen flag of its SmsMessageItem on each click, which MessagesAdapter shows as the
 * checked state of a folderType 1 row's selection box.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms

import android.view.View

import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsMessageItem

internal class CheckBoxClickListener(private val message: SmsMessageItem) : View.OnClickListener {
    override fun onClick(view: View) {
        message.seen = !message.seen
    }
}
