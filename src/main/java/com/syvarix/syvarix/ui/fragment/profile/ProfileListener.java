package com.syvarix.syvarix.ui.fragment.profile;

import com.syvarix.syvarix.model.BusinessCard;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Profile screen callbacks. Profiles and text are declared non-null, but the status may be null.
 */
public interface ProfileListener {
    void onRefresh();

    void onProfileLoaded(@NotNull BusinessCard profile);

    void onProfileSaved(@NotNull BusinessCard profile);

    void onErrorChanged(@NotNull String text);

    void onEnabledChanged(boolean enabled);

    void onStatusChanged(@Nullable String status);
}
