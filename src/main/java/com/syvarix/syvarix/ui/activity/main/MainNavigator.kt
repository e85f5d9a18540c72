package com.syvarix.syvarix.ui.activity.main

/**
 * Navigation contract of the other-version screens (the data import/export screen); MainActivity
 * implements it.
 */
interface MainNavigator {
    fun setToolbarTitle(titleRes: Int, back: Boolean)
}
