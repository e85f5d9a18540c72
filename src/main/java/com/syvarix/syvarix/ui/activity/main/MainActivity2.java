/*
 * Declares what the main screen offers the rest of the UI: building a toolbar, switching tabs,
 * pages and fragments, showing loading, titles and messages, and handing out the billing
 * processor. OpenProblemDefaults fills in the default flag for openProblem.
 */
package com.syvarix.syvarix.ui.activity.main;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.anjlab.android.iab.v3.BillingProcessor;

public interface MainActivity2 extends MainView {
    @NotNull
    Toolbar createToolbar(int iRootId, boolean bBack);
    void clearState();
    void openProblem(boolean bMain);
    void setTabPosition(int iPosition);
    void setPage(int iPosition);
    void setLoading(boolean bShow);

    /**
     * Annotated nullable, so callers check for null before using billing.
     */
    @Nullable
    BillingProcessor getBillingProcessor();
    void setTitle(@Nullable String sTitle);
    void hideProgress();
    void showMessage(@NotNull String sMessage);

    void showFragment(@NotNull Fragment xFragment, @NotNull String sTag, boolean bAddToBackStack);

    void onPurchaseDialogClosed();

    public static final class OpenProblemDefaults {
        /**
         * Bit 1 of mask marks bMain as omitted. With mask 1 and bMain false it calls
         * openProblem(true), while mask 0 keeps bMain as passed. Any non-null marker throws
         * instead.
         */
        public static void fOpenProblemDefaultsOpenProblem(MainActivity2 mainActivity2, boolean bMain, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: openProblem");
            } else {
                if ((mask & 1) != 0) {
                    bMain = true;
                }

                mainActivity2.openProblem(bMain);
            }
        }
    }
}
