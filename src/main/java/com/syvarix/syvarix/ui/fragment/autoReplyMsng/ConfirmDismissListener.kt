/*
 * Dialog click listener whose only action is to dismiss the dialog, whatever button index is
 * passed.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.DialogInterface

internal object ConfirmDismissListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, arg1: Int) {
        di.dismiss()
    }

}
