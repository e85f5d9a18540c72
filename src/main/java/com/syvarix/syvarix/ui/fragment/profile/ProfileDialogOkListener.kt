/*
 * OK handler with an empty body; the dialog closes by default.
 */
package com.syvarix.syvarix.ui.fragment.profile

import android.content.DialogInterface

internal object ProfileDialogOkListener : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {}
}
