/*
 * Builds the alert shown when a download completes after migration, as an Anko alert builder
 * block. Unlike DownloadCompleteDialog, it has only a positive button, and that button's listener
 * fills the fragment fields. Because the alert is not cancellable, that button is its only
 * control.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

class MigrationCompleteDialog(val fragment: ProfileFragment) : (AlertDialogBuilder) -> Unit {

    override fun invoke(alertDialog: AlertDialogBuilder) {
        buildMigrationCompleteDialog(alertDialog)
    }

    private fun buildMigrationCompleteDialog(alertDialog: AlertDialogBuilder) {
        alertDialog.message(fragment.getString(R.string.profile_generate_download_complete_after_migration))
        alertDialog.positiveButton(fragment.getString(R.string.profile_generate_dialog_edit_profile_btn),
                MigrationCompleteEditListener(this))
        alertDialog.cancellable(false)
    }
}
