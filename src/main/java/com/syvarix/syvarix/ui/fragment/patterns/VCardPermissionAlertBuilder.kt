/*
 * Fills in the alert shown when a vCard cannot be sent. The positive button hands off to the
 * create action, which may generate the file. The negative button asks again for contact
 * permission.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.os.Build

import com.syvarix.syvarix.R

import org.jetbrains.anko.AlertDialogBuilder

internal class VCardPermissionAlertBuilder(val listener: VCardSendClickListener) {

    fun configureAlert(alert: AlertDialogBuilder) {
        alert.run {
            title(R.string.attention)
            message(R.string.edit_pattern_needsend_vcard_isnotpossible_alert_text)
            positiveButton(R.string.autoreply_gen_alert_btn_create, VCardCreateClickAction(this@VCardPermissionAlertBuilder))
            negativeButton(R.string.permission_allow) {
                // Below API 23 nothing can be requested at runtime, so this button only closes the
                // dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    listener.fragment.requestContactsPermission(listener.fragment.isContactsPermissionDenied())
                }
                dismiss()
            }
            // Lets back or an outside tap close the dialog without running either button.
            cancellable(true)
        }
    }
}
