/*
 * Callbacks for the multi-level reply flow: alert creation, reputation visibility, moving forward
 * or back a step, retrying and finishing.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3;

public interface MultilevelStepCallbacks {
    void onCreateAlert();
    void setReputationVisible(boolean xIsVisible);
    void onNextStep();
    void onBackStep();
    void retry();
    void onFinish();

    public static final class DefaultArgs {
        /**
         * Fills in the default for xIsVisible. When bit 1 of mask is set the value becomes false,
         * so mask 1 with true calls setReputationVisible(false). A non-null marker throws.
         */
        public static void fCreateAlertForCreateReplyQRReputation(MultilevelStepCallbacks multilevelStepCallbacks, boolean xIsVisible, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fCreateAlertForCreateReplyQRReputation");
            } else {
                if ((mask & 1) != 0) {
                    xIsVisible = false;
                }

                multilevelStepCallbacks.setReputationVisible(xIsVisible);
            }
        }
    }
}
