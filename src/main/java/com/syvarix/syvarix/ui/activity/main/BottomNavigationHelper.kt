/*
 * Forces every item of a bottom navigation bar to show its label. The bar's first child is taken
 * as the menu view, and labelled mode is set on it and on each item. Item shifting is switched on,
 * and each item's checked state is re-applied from its menu data.
 */
package com.syvarix.syvarix.ui.activity.main

import android.annotation.SuppressLint
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvarix.syvarix.utils.AppLog

class BottomNavigationHelper {

    @SuppressLint("RestrictedApi")
    fun disableShiftMode(view: BottomNavigationView) {
        // The cast sits outside the try, so a ClassCastException here is caught by neither
        // handler.
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            menuView.labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_LABELED
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                item.setShifting(true)
                item.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED)
                val itemData = item.itemData
                item.setChecked(itemData!!.isChecked)
            }
        } catch (e: NoSuchFieldException) {
            AppLog.logger.errorWithException("BNVHelper", "Unable to get shift mode field", e)
        } catch (e: IllegalAccessException) {
            AppLog.logger.errorWithException("BNVHelper", "Unable to change value of shift mode", e)
        }

    }
}
