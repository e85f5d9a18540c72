/*
 * Dialog callback that only dismisses the dialog it is given.
 */
package com.syvarix.syvarix.ui.activity.main

import android.content.DialogInterface

object DismissDialog : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
