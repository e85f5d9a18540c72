/*
 * Anko dialog setup telling the user that required profile fields are missing; its OK button runs
 * the empty ProfileDialogOkListener, so pressing it just dismisses the dialog.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

internal object ProfileDialogBuilder : (AlertDialogBuilder) -> Unit {

    override fun invoke(builder: AlertDialogBuilder) {
        builder.title(R.string.you_profile_data)

        builder.message(R.string.error_required_fields)

        builder.positiveButton(R.string.ok, ProfileDialogOkListener)
    }
}
