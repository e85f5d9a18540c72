package com.syvarix.syvarix.ui.fragment.patterns;

import com.syvarix.syvarix.model.SmsPattern;

import org.jetbrains.annotations.NotNull;

/**
 * Pattern screen callbacks. Patterns passed in are declared non-null.
 */
public interface PatternSelectionListener {

    void onPatternClicked(@NotNull SmsPattern pattern);

    void onPatternAdded(@NotNull SmsPattern pattern);

    void onLoadingChanged(boolean isLoading);
}
