/*
 * Closes whichever dialog reported the button click, whichever button was pressed.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
