package com.syvarix.syvarix.ui.fragment.profile;

import org.jetbrains.annotations.NotNull;

/**
 * Input dialog callbacks. The text is declared non-null.
 */
public interface ProfileInputListener {

    void onInputChanged(@NotNull String text);

    void onCancel();
}
