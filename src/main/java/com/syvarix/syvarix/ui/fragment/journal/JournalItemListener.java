/*
 * Receives a finished journal row swipe as an adapter position and a direction.
 */
package com.syvarix.syvarix.ui.fragment.journal;

public interface JournalItemListener {
    void onItemSwiped(int position, boolean swipeLeft);
}
