package com.syvarix.syvarix.ui.fragment.autoReplyMsng.ImportExportAutoReply

import android.view.View

/**
 * Attached to the toolbar's right button so that tapping it does nothing.
 */
internal object NoOpClickListener : View.OnClickListener {

    override fun onClick(p0: View) {
        // Meant to make empty click
    }
}
