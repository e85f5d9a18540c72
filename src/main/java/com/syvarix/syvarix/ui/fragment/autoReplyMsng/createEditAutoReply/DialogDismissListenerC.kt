/*
 * Stateless singleton click listener that dismisses the dialog it is attached to, whichever button
 * fires.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.content.DialogInterface

internal object DialogDismissListenerC : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
}
