/*
 * Screen contract for a message list: shows items, an empty state, or a loading indicator that can
 * be hidden.
 */
package com.syvarix.syvarix.ui.fragment.chat;

import com.syvarix.syvarix.model.MessageRecord;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ItemsView {
    void showEmpty();
    void showItems(@NotNull List<? extends MessageRecord> messages);
    void showLoading();
    void hideLoading();
}
