/*
 * Contract for the auto-reply tool panel: start and stop hooks, showing or hiding a search view,
 * and receiving the multi-level and list adapters.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments;

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyListAdapter;
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiLevelReplyAdapter;

import org.jetbrains.annotations.Nullable;

public interface AutoReplyInstrumentsCallback {
    void onStart();
    void onStop();

    /**
     * Both adapter setters accept null.
     */
    void setMultilevelCallback(@Nullable MultiLevelReplyAdapter multiLevelReplyAdapter);
    void setSpecUtils(@Nullable AutoReplyListAdapter autoReplyListAdapter);

    void showSearchView();
    void hideSearchView();

}
