/*
 * Reports a sent SMS message item back to the one listening for it.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SendNewMessageSms;

import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.SmsMessageItem;

import org.jetbrains.annotations.NotNull;

/**
 * Колбэк фрагмента отправки нового сообщения
 * 
 */
public interface SendMessageCallback {
    /**
     * bInsertOnList tells the receiver whether to also add the non-null item to its list.
     */
    void  onMessageSent(@NotNull SmsMessageItem messageItem, boolean bInsertOnList);
}
