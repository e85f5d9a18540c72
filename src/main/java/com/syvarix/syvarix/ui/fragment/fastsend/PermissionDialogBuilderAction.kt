/*
 * Fills an Anko alert builder for the fast-send screen with a title, a message, a button that asks
 * for contact permissions and a create button handled by PermissionPositiveAction. outer.outer is
 * the MessageFastSend fragment that makes the permission request.
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import android.os.Build
import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

internal class PermissionDialogBuilderAction(
    val outer: ShowPermissionDialogClick
) : (AlertDialogBuilder) -> Unit {
    private fun buildDialog(
        that: AlertDialogBuilder
    ) {
        that.title(R.string.attention)
        that.message(R.string.edit_pattern_needsend_vcard_isnotpossible_alert_text)
        that.negativeButton(R.string.permission_allow) {
            // Runtime permission requests exist only from API 23, so on older devices this button
            // just closes the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                outer.outer
                        .requestContactPermissions(
                            outer.outer.isContactPermissionDenied()
                        )
            }
            dismiss()
        }
        that.positiveButton(
            R.string.autoreply_gen_alert_btn_create,
            PermissionPositiveAction(
                outer = this
            )
        )
        that.cancellable(true)
    }

    override fun invoke(
        p1: AlertDialogBuilder
    ) {
        buildDialog(
            that = p1
        )
    }
}
