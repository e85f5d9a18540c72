/*
 * Singleton click handler that dismisses the dialog for any button.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import android.content.DialogInterface

object CloseDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
