package com.syvarix.syvarix.utils;

import org.jetbrains.annotations.Nullable;

/**
 * Defaults: multiple is true while maxCount is 1, and mimeTypes is null.
 */
public final class PickerOptions {

    private boolean multiple = true;

    /**
     * Stored without checks, so zero or negative counts pass through unchanged.
     */
    private int maxCount = 1;

    @Nullable
    private String[] mimeTypes;

    public final boolean isMultiple() {
        return this.multiple;
    }

    public final int getMaxCount() {
        return this.maxCount;
    }

    @Nullable
    public final String[] getMimeTypes() {
        // Returns the stored array itself, so writes to it change these options.
        return this.mimeTypes;
    }

    public final void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public final void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public final void setMimeTypes(@Nullable String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
    }

    // The names LicenseChecker reads these settings by
    public final boolean getHardDisable() {
        return this.multiple;
    }

    public final int getLTimeTestPeriod() {
        return this.maxCount;
    }

    @Nullable
    public final String[] getExcludedVersions() {
        return this.mimeTypes;
    }
}
