/*
 * Builds the alert shown after a download completes, for use as an Anko alert builder block. Both
 * button listeners receive this object so they can reach its fragment: the negative one leads to
 * pattern generation, and the positive one fills the profile fields.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

class DownloadCompleteDialog(val fragment: ProfileFragment) : (AlertDialogBuilder) -> Unit {

    override fun invoke(alertDialog: AlertDialogBuilder) {
        buildDownloadCompleteDialog(alertDialog)
    }

    private fun buildDownloadCompleteDialog(alertDialog: AlertDialogBuilder) {
        alertDialog.message(fragment.getString(R.string.profile_generate_download_complete))
        alertDialog.negativeButton(R.string.sc_generate_title, DownloadCompleteCancelListener(this))
        alertDialog.positiveButton(fragment.getString(R.string.profile_generate_dialog_edit_profile_btn),
                DownloadCompleteEditListener(this))
        // With cancellable(false), back presses and outside taps do not close the alert, so it
        // closes only through its buttons.
        alertDialog.cancellable(false)
    }
}
