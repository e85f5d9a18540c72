/*
 * Receives one non-null contact item each time a contact event is raised.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.contacts;

import org.jetbrains.annotations.NotNull;

public interface ContactEventListener {
    void onContactEvent(@NotNull ContactItem contactItem);

}
