package com.syvarix.syvarix.ui.activity.main

import androidx.appcompat.widget.Toolbar

/**
 * The part of the main screen's host contract that the profile sub-screens and dialogs use;
 * MainActivity2 extends it, so every host handed out as MainActivity2 is also a MainView.
 */
interface MainView {
    fun createToolbar(iRootId: Int, bBack: Boolean): Toolbar
    fun setTabPosition(iPosition: Int)
}
