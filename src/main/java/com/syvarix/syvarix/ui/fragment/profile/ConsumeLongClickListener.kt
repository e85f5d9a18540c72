/*
 * Long-click listener that reports every long click as handled, so no default long-press behaviour
 * follows.
 */
package com.syvarix.syvarix.ui.fragment.profile

import android.view.View

object ConsumeLongClickListener : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {
        return true
    }
}
