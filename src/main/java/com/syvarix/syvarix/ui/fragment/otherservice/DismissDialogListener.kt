/*
 * Stateless shared listener: any button click on its dialog simply dismisses it.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
