package com.syvarix.syvarix.ui.fragment.billing;

/**
 * Actions a billing screen exposes: showing prices, hiding progress, refreshing.
 */
public interface BillingActions {
    void showPrices();
    void hideProgress();
    void refresh();
}
