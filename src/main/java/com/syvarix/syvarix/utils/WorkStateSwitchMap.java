package com.syvarix.syvarix.utils;

import androidx.work.WorkInfo;

/**
 * The array is sized from WorkInfo.State.values(), so every ordinal has a slot. Unassigned states
 * keep 0.
 */
public final class WorkStateSwitchMap {
    // Maps each WorkInfo.State ordinal to its switch case index.
    public static final int[] $SwitchMap$androidx$work$WorkInfo$State = new int[WorkInfo.State.values().length];

    static {
        // Cases are numbered from 1, so 0 matches no case.
        $SwitchMap$androidx$work$WorkInfo$State[WorkInfo.State.ENQUEUED.ordinal()] = 1;
        $SwitchMap$androidx$work$WorkInfo$State[WorkInfo.State.BLOCKED.ordinal()] = 2;
        $SwitchMap$androidx$work$WorkInfo$State[WorkInfo.State.RUNNING.ordinal()] = 3;
        $SwitchMap$androidx$work$WorkInfo$State[WorkInfo.State.SUCCEEDED.ordinal()] = 4;
        $SwitchMap$androidx$work$WorkInfo$State[WorkInfo.State.FAILED.ordinal()] = 5;
        $SwitchMap$androidx$work$WorkInfo$State[WorkInfo.State.CANCELLED.ordinal()] = 6;
    }
}
