/*
 * Dialog button listener that only dismisses the dialog that sent the click, whichever button was
 * pressed.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.DialogInterface

internal object CancelDismissListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, arg1: Int) {
        di.dismiss()
    }

}
