/*
 * Negative-button handler for the download-complete dialog: asks the owning ProfileFragment to
 * generate patterns if it needs to.
 */
package com.syvarix.syvarix.ui.fragment.profile

import android.content.DialogInterface

class DownloadCompleteCancelListener(private val dialog: DownloadCompleteDialog) : (DialogInterface) -> Unit {

    override fun invoke(dialogInterface: DialogInterface) {
        dialog.fragment.generatePatternsIfNeeded()
    }
}
