/*
 * Stateless singleton click handler that dismisses its dialog whatever button fired.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import android.content.DialogInterface

object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
