/*
 * A dialog button listener that only dismisses its dialog; it serves as the delete dialog's cancel
 * button.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
