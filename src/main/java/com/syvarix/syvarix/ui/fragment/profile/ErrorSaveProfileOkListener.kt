/*
 * OK-button handler that reaches the fragment through the dialog it was built from and starts
 * auto-reply creation there.
 */
package com.syvarix.syvarix.ui.fragment.profile

import android.content.DialogInterface

internal class ErrorSaveProfileOkListener(private val dialog: ErrorSaveProfileDialog) : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        this.dialog.fragment.createAutoReply()
    }
}
