package com.syvarix.syvarix.utils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Size and margins of one slot, plus its labels. All ints default to 0 and are stored without
 * range checks.
 */
public final class SlotMetrics{

    private int width;
    private int height;
    private int marginStart;
    private int marginEnd;
    private int marginBottom;
    private int marginTop;

    /**
     * Starts as an empty list and has no setter, so the same non-null instance lasts as long as
     * the object.
     */
    @NotNull
    private List<String> labels = new ArrayList<>();

    public final int getMarginStart() {
        return this.marginStart;
    }

    public final void setMarginStart(int marginStart) {
        this.marginStart = marginStart;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getMarginEnd() {
        return this.marginEnd;
    }

    public final void setMarginEnd(int marginEnd) {
        this.marginEnd = marginEnd;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getMarginBottom() {
        return this.marginBottom;
    }

    public final void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public final int getMarginTop() {
        return this.marginTop;
    }

    public final void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    /**
     * Returns the live list, so callers add or remove labels directly through it.
     */
    @NotNull
    public final List<String> getLabels() {
        return this.labels;
    }
}
