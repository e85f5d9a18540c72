/*
 * Button callback that does nothing on purpose. Standard alert buttons already close the dialog on
 * click, so the OK button of PatternEmptyDialogBuilder needs no work here.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.content.DialogInterface

class NoOpDismissAction: Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        // Do nothing
    }

    companion object {
        val instance = NoOpDismissAction()
    }
}
