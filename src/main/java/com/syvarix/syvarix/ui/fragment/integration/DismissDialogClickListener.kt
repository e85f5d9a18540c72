/*
 * Click listener that dismisses the dialog passed at construction; with a null dialog, clicks do
 * nothing.
 */
package com.syvarix.syvarix.ui.fragment.integration

import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissDialogClickListener(private val dialog: AlertDialog?) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog?.dismiss()
    }
}
