/*
 * Dismisses the dialog on click and ignores the button index, like any stateless OnClickListener;
 * shared through one companion instance.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.content.DialogInterface

class DialogDismissListenerB:DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
  
  companion object {
    val instance = DialogDismissListenerB()
  }
}
