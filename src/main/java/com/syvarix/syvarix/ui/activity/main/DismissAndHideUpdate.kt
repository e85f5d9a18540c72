/*
 * Dialog click handler that sets the stored showUpdate preference to false before dismissing the
 * dialog.
 */
package com.syvarix.syvarix.ui.activity.main

import android.content.DialogInterface
import com.syvarix.syvarix.model.local.PrefHelper

object DismissAndHideUpdate : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        PrefHelper.getInstance().showUpdate = false
        it.dismiss()
    }
}
