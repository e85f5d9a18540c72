package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * A null dialog makes the click do nothing instead of failing.
 */
internal class DismissClickListener(private val dialog: AlertDialog?) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog?.dismiss()
    }
}
