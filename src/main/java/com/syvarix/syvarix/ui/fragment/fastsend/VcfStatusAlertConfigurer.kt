/*
 * Fills an Anko alert builder for the case where the vCard cannot be sent: a title, a message and
 * two buttons whose actions reach the fragment through the toggle listener. Because the class is
 * itself a function of the builder, the toggle listener passes an instance straight to alert().
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import android.content.DialogInterface
import android.os.Build
import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

/**
 * Configures the alert shown when the vCard cannot be sent.
 */
class VcfStatusAlertConfigurer(val toggleListener: VcfStatusToggleListener) : (AlertDialogBuilder) -> Unit {

    /**
     * Negative button, labelled as allowing permissions: from API 23, where permissions are
     * granted at runtime, it asks the fragment to request contact permissions, passing whether
     * they were denied; the dialog is dismissed on every version.
     */
    private class VcfStatusNegativeAction(val toggleListener: VcfStatusToggleListener) : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //если нету разрешения - запросим
                val fragment = toggleListener.fragment
                fragment.requestContactPermissions(fragment.isContactPermissionDenied())
            }
            dialog.dismiss()
        }
    }

    fun configureAlert(builder: AlertDialogBuilder) {
        builder.apply {
            title(R.string.attention)
            message(R.string.edit_pattern_needsend_vcard_isnotpossible_alert_text)
            negativeButton(R.string.permission_allow, VcfStatusNegativeAction(toggleListener))
            // The positive action receives the whole configurer and gets the fragment through its
            // toggleListener.
            positiveButton(R.string.autoreply_gen_alert_btn_create, VcfStatusPositiveAction(this@VcfStatusAlertConfigurer))
            cancellable(true)
        }
    }

    override fun invoke(builder: AlertDialogBuilder) {
        configureAlert(builder)
    }
}
