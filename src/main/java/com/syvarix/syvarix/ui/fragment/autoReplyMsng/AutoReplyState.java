/*
 * Mutable state for the auto-reply screen: two string lists, titles and texts, plus a selected
 * index.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class AutoReplyState {

    @NotNull
    private List<String> titles;
    @NotNull
    private List<String> texts;
    private int selectedIndex;

    /**
     * Returns the live list, not a copy, so callers change the state by editing it.
     */
    @NotNull
    public final List<String> getTitles() {
        return this.titles;
    }

    @NotNull
    public final List<String> getTexts() {
        return this.texts;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * No range check is made against either list.
     */
    public final void setSelectedIndex(int iSetSelected) {
        this.selectedIndex = iSetSelected;
    }

    public AutoReplyState() {
        this.titles = new ArrayList();
        this.texts = new ArrayList();
        // Starts at -1, outside any valid list index.
        this.selectedIndex = -1;
    }
}
