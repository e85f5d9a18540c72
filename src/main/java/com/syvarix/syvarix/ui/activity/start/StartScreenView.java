/*
 * Callbacks a start screen gets: show its loader, then learn that start has finished.
 */
package com.syvarix.syvarix.ui.activity.start;

public interface StartScreenView {

    void showLoader();
    void onStartFinished();
}
