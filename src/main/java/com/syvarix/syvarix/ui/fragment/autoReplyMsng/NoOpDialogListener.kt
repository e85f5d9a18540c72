/*
 * Click listener with an empty body, so a button press adds no action of its own.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.DialogInterface

internal object NoOpDialogListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, arg1: Int) {}

}
