/*
 * Closes a dialog on click: either one handed in directly, or the reputation dialog of the
 * holder's fragment.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissClickListener(private val holder: ReputationQrDialogAction?) : View.OnClickListener {

    private var dialog: AlertDialog? = null

    /**
     * Leaves holder null, so onClick takes the direct-dialog branch.
     */
    constructor(dialog: AlertDialog?) : this(null as ReputationQrDialogAction?) {
        this.dialog = dialog
    }

    override fun onClick(v: View?) {
        if (holder == null) {
            dialog?.dismiss()
            return
        }
        AutoReplysMsgFragmentSt3.getReputationDialog(holder.fragment)?.dismiss()
    }
}
