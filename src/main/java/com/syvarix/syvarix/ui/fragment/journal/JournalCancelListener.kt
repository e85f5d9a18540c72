/*
 * Dialog callback that does nothing; one shared instance serves as the cancel-button handler.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.DialogInterface

class JournalCancelListener: (DialogInterface) -> Unit {
    companion object {
        val instance = JournalCancelListener()
    }

    override fun invoke(p1: DialogInterface) {

    }
}
