/*
 * Screen contract for call settings: shows company info and messages, enables or disables input,
 * and opens the settings or internet connection dialogs.
 */
package com.syvarix.syvarix.ui.fragment.calls.settings;

import com.syvarix.syvarix.model.CompanyInfo;

import org.jetbrains.annotations.NotNull;

public interface CallsSettingsView {
    void showMessage(@NotNull String message);
    void showSettings(@NotNull CompanyInfo companyInfo);
    void setEnabled(boolean enable);
    void startSettingsDialog();
    void internetConnectionDialog();
}
