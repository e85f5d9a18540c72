package com.syvarix.syvarix.utils;

import org.jetbrains.annotations.Nullable;

/**
 * Holds optional metrics for five slots: center, left, top, bottom and right. Each starts null,
 * and passing null to a setter clears it.
 */
public final class LayoutSlots {
    @Nullable
    private SlotMetrics centerSlot;

    /**
     * Getters return the stored SlotMetrics instance, so edits through it change this layout.
     */
    @Nullable
    public final SlotMetrics getCenterSlot() {
        return this.centerSlot;
    }

    public final void setCenterSlot(@Nullable SlotMetrics centerSlot) {
        this.centerSlot = centerSlot;
    }

    @Nullable
    private SlotMetrics leftSlot;

    @Nullable
    public final SlotMetrics getLeftSlot() {
        return this.leftSlot;
    }

    public final void setLeftSlot(@Nullable SlotMetrics leftSlot) {
        this.leftSlot = leftSlot;
    }

    @Nullable
    private SlotMetrics topSlot;

    @Nullable
    public final SlotMetrics getTopSlot() {
        return this.topSlot;
    }

    public final void setTopSlot(@Nullable SlotMetrics topSlot) {
        this.topSlot = topSlot;
    }

    @Nullable
    private SlotMetrics bottomSlot;

    @Nullable
    public final SlotMetrics getBottomSlot() {
        return this.bottomSlot;
    }

    public final void setBottomSlot(@Nullable SlotMetrics bottomSlot) {
        this.bottomSlot = bottomSlot;
    }

    @Nullable
    private SlotMetrics rightSlot;

    @Nullable
    public final SlotMetrics getRightSlot() {
        return this.rightSlot;
    }

    public final void setRightSlot(@Nullable SlotMetrics rightSlot) {
        this.rightSlot = rightSlot;
    }
}
