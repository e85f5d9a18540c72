/*
 * Coordinator behavior that slides a BottomNavigationView along Y. onLayoutChild records the
 * view's height on each layout pass. hide() moves the view down by that height and show() returns
 * it to zero, both over 200 ms after clearing any running animation.
 */
package com.syvarix.syvarix.ui.activity.main

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvarix.syvarix.utils.AppLog

class BottomHelperBehavior : CoordinatorLayout.Behavior<BottomNavigationView>() {
	
	/**
	 * Zero until the first layout pass, so hide() called before then does not move the view.
	 */
	private var height: Int = 0
	
	override fun layoutDependsOn(parent: CoordinatorLayout, child: BottomNavigationView, dependency: View): Boolean {
		val needChanged: Boolean = dependency is BottomNavigationView
		AppLog.e(" - BEHA -", "--------------------------------------------")
		AppLog.e(" - BEHA -", " CHANGE Bool Depen = " + needChanged.toString() + " \n " + "parent " + parent.toString()
		        + " \n " + "child " + child.toString() + " \n " + "depency " + dependency.toString())
		AppLog.e(" - BEHA -", "--------------------------------------------")
		// True only when the dependency is another BottomNavigationView; the logging does not
		// affect the result.
		return needChanged
	}
	
	override fun onLayoutChild(parent: CoordinatorLayout, child: BottomNavigationView, layoutDirection: Int): Boolean {
		height = child.height
		return super.onLayoutChild(parent, child, layoutDirection)
	}
	
	fun hide(child: BottomNavigationView) {
		child.clearAnimation()
		child.animate()
		        .translationY(height.toFloat())
		        .setDuration(200)
	}
	
	fun show(child: BottomNavigationView) {
		child.clearAnimation()
		child.animate()
		        .translationY(0f)
		        .setDuration(200)
	}
	
	
	/**
	 * Left empty, so scrolling neither hides nor shows the view; callers must use hide() and
	 * show().
	 */
	override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: BottomNavigationView, target: View, dxConsumed: Int,
			dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int
	) {
	}
	
	override fun onStartNestedScroll(
			coordinatorLayout: CoordinatorLayout, child: BottomNavigationView, directTargetChild: View, target: View, axes: Int,
			type: Int
	): Boolean {
		// Accepts only vertical nested scrolls.
		return axes == ViewCompat.SCROLL_AXIS_VERTICAL
	}
}
