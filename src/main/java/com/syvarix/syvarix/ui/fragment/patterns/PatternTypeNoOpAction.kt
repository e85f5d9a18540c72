/*
 * Stateless callback that does nothing, so the OK button of the type-error alert only closes the
 * dialog.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.content.DialogInterface

class PatternTypeNoOpAction:Function1<DialogInterface, Unit> {
  override fun invoke(dialog: DialogInterface) {
    //Do nothing
  }
  
  companion object {
    val instance = PatternTypeNoOpAction()
  }
}
