/*
 * Screen contract for a history screen: shows an empty state and toggles refreshing.
 */
package com.syvarix.syvarix.ui.fragment.history;

public interface HistoryView {
    void showEmptyHistory();
    void setRefreshing(boolean refreshing);
}
