/*
 * Click listener whose handler ignores the view and does nothing.
 */
package com.syvarix.syvarix.ui.activity.main

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
