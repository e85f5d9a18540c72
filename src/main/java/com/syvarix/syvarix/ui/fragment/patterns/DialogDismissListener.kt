/*
 * Click listener that dismisses the dialog it belongs to, whichever button was pressed; callers
 * share the one companion instance.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.content.DialogInterface

class DialogDismissListener: DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
  
  companion object {
    val instance = DialogDismissListener()
  }
}
