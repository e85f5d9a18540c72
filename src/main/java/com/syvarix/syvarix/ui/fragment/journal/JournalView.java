/*
 * Screen contract for the call journal: shows journal items or an empty state, and hides progress.
 */
package com.syvarix.syvarix.ui.fragment.journal;

import com.syvarix.syvarix.model.data.calls.JournalItem;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface JournalView {
    void showEmpty();
    void showCalls(@NotNull List<JournalItem> calls);
    void hideProgress();
}
