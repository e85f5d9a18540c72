/*
 * Slides a LinearLayout inside a CoordinatorLayout up out of view when nested content scrolls
 * forward, and slides it back when the content scrolls the other way. The coordinator first asks
 * onStartNestedScroll whether to track a scroll. The child's height is recorded during layout.
 * Each later scroll step goes to onNestedScroll, which picks hide or show.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.CallDialerPack.pageContentFragments.PageHistoryCall

import android.view.View
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvarix.syvarix.utils.AppLog

class CallHistoryCoordBehaviorForLnrL : CoordinatorLayout.Behavior<LinearLayout>() {
    /**
     * This is the offset used for hiding. With a height of 120 px, hide moves the child to
     * translationY -120, fully above its laid-out position.
     */
    private var childHeight: Int = 0
    private var listener: PageHistoryCallback? = null

    /**
     * This flag gates both the animations and the listener calls in hide and show.
     */
    private var animationEnabled: Boolean = true

    override fun layoutDependsOn(parent: CoordinatorLayout, child: LinearLayout, dependency: View): Boolean {

        AppLog.logger.info(" - BEHA -", "--------------------------------------------")
        AppLog.logger.info(" - BEHA -", " CHANGE Bool Depen = " + (dependency is BottomNavigationView).toString() +
                " \n parent " + parent.toString() +
                " \n child " + child.toString() +
                " \n depency " + dependency.toString())
        AppLog.logger.info(" - BEHA -", "--------------------------------------------")

        // Only a BottomNavigationView sibling counts as a dependency, but the logging above runs
        // for every sibling checked.
        return dependency is BottomNavigationView
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: LinearLayout, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        // Returning true is what makes the coordinator deliver onNestedScroll. Only an exact
        // vertical axis value qualifies, so a scroll that reports both axes is not tracked.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: LinearLayout, layoutDirection: Int): Boolean {
        childHeight = child.height
        return super.onLayoutChild(parent, child, layoutDirection)
    }

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: LinearLayout, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {

        // A positive dyConsumed means the content scrolled forward, so the layout hides. A
        // negative value shows it. A step that consumed nothing, such as at a list end, changes
        // nothing.
        if (dyConsumed > 0)
            hide(child)
        else if (dyConsumed < 0)
            show(child)
    }

    fun hide(child: LinearLayout) {
        child.clearAnimation()
        if (animationEnabled) {
            // The property animator starts by itself on the next frame and runs for 200 ms.
            // Notifying onRefresh happens only if a listener is set.
            child.animate().translationY(-childHeight.toFloat()).setDuration(200)
            listener?.onRefresh()
        }

    }

    fun show(child: LinearLayout) {
        child.clearAnimation()

        if (animationEnabled) {
            child.animate().translationY(0f).setDuration(200)
            listener?.onClearHistory()
        }

    }
}
