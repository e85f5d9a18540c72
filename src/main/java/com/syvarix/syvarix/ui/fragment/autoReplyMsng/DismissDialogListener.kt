/*
 * Dismisses the dialog that delivered the click, whichever button was pressed.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.DialogInterface

/**
 * Close dialog listener
 */
internal object DismissDialogListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, arg1: Int) {
        di.dismiss()
    }

}
