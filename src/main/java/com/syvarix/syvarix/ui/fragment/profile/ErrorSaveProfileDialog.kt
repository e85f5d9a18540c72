/*
 * Anko dialog setup with a network-error title, a profile-error message read through the fragment,
 * and an OK button wired back to that fragment.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

internal class ErrorSaveProfileDialog(
        val fragment: ProfileFragment
) : (AlertDialogBuilder) -> Unit {

    override fun invoke(builder: AlertDialogBuilder) {
        builder.title(R.string.error_network)

        val message: String = fragment.getString(R.string.error_loading_profile)
        builder.message(message)

        builder.positiveButton(R.string.ok, ErrorSaveProfileOkListener(this))
    }
}
