/*
 * Behaves like DismissDialogClickListener: any button press dismisses the dialog and the index is
 * ignored.
 */
package com.syvarix.syvarix.ui.fragment.profile

import android.content.DialogInterface

object DismissDialogOkListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
