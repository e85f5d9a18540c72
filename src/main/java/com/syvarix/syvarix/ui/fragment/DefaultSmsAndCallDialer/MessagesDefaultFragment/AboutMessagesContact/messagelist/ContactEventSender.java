/*
 * Single-method contract for dispatching a contact event from a non-null SMS message item, unlike
 * ContactEventListener, which receives a ContactItem.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.messagelist;

import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsMessageItem;

import org.jetbrains.annotations.NotNull;

public interface ContactEventSender {
    void dispatchContactEvent(@NotNull SmsMessageItem messageItem);

}
