package com.syvarix.syvarix.ui.fragment.billing;

/**
 * What BillingPresenter reports to the billing screen: the outcome of a licence-key activation,
 * and a refresh of the licence period shown.
 */
public interface BillingActions {
    void onLicenseSuccess();
    void onLicenseError();
    void onNetworkError();
    void updatePeriodInfo();
}
