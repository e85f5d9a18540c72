/*
 * Function object that dismisses the dialog it receives; used as the X neutral button handler.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.content.DialogInterface

internal object MaxiDialogDismiss : (DialogInterface) -> Unit {
  override fun invoke(dialog: DialogInterface) {
    dialog.dismiss()
  }
}
