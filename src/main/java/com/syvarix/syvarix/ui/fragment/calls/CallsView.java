/*
 * Screen contract for a call list: receives phone records to display and toggles a refresh
 * indicator.
 */
package com.syvarix.syvarix.ui.fragment.calls;

import com.syvarix.syvarix.model.PhoneRecord;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CallsView {
    void showCalls(@NotNull List<PhoneRecord> calls);
    void setRefreshing(boolean refreshing);
}
