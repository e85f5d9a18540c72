/*
 * Screen contract for a country list: shows countries or an empty state, and hides progress.
 */
package com.syvarix.syvarix.ui.fragment.country;

public interface CountryView {
    void showEmpty();
    void showCountries();
    void hideProgress();
}
