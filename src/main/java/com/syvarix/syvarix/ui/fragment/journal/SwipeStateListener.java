/*
 * Lets a view holder react when a swipe gesture begins and when it clears.
 */
package com.syvarix.syvarix.ui.fragment.journal;

public interface SwipeStateListener {

    void onSwipeActivated();
    void onSwipeCleared();
}
