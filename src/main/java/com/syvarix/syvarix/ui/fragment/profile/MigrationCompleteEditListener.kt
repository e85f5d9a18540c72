/*
 * Edit-button handler for the migration dialog, matching DownloadCompleteEditListener: it fills
 * the fields, dismisses the dialog, and shows the edit hint only when the profile-edit-start
 * preference is true.
 */
package com.syvarix.syvarix.ui.fragment.profile

import android.content.DialogInterface
import com.syvarix.syvarix.model.local.PrefHelper

class MigrationCompleteEditListener(private val dialog: MigrationCompleteDialog) : (DialogInterface) -> Unit {

    override fun invoke(dialogInterface: DialogInterface) {
        dialog.fragment.fillFields()
        dialogInterface.dismiss()
        if(PrefHelper.getInstance().isProfileEditStart){
            dialog.fragment.showEditHint()
        }
    }
}
