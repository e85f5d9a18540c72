/*
 * Dismisses the dialog it is given, in function form for Anko button callbacks;
 * MaxiChatBotAlertBuilder uses it for its "X" neutral button.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.content.DialogInterface

class DismissAction: Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }

    companion object {
        val instance = DismissAction()
    }
}
