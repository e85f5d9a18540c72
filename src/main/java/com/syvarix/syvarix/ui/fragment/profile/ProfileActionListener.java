package com.syvarix.syvarix.ui.fragment.profile;

import com.syvarix.syvarix.model.BusinessCard;

import org.jetbrains.annotations.Nullable;

/**
 * The card passed to onItemSelected may be null, so implementations must handle that.
 */
public interface ProfileActionListener {
    void onRetry();
    void errorUrlChange();
    void onItemSelected(@Nullable BusinessCard info);
    void errorNetwork();
}
