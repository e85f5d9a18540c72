/*
 * Dismisses the given alert dialog when a view is clicked, and does nothing if no dialog was
 * supplied.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.view.View

import androidx.appcompat.app.AlertDialog

class DialogDismissClickListener(private val alertDialog: AlertDialog?) : View.OnClickListener {
    override fun onClick(v: View?) {
        alertDialog?.dismiss()
    }
}
