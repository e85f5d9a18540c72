/*
 * Runs when the alert's positive button is pressed. From API 23 it exports the vCard only when
 * contact and external-storage permissions are all granted, and otherwise asks the fragment to
 * request permissions. Below API 23 it exports directly. Each API branch subscribes its own
 * success and error handlers, and the dialog is dismissed afterwards.
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import android.content.DialogInterface
import com.syvarix.syvarix.utils.ContactVcfHelper
import com.syvarix.syvarix.utils.PermissionChecker

/**
 * Positive button: exports the vCard when all permissions are granted, otherwise requests them.
 */

class VcfStatusPositiveAction(val configurer: VcfStatusAlertConfigurer) : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        //проверим есть ли права
        val fragment = configurer.toggleListener.fragment

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val ctx = fragment.context!!
            //если нету разрешения - запросим
            val permissionChecker = PermissionChecker(ctx)

            val r1 = permissionChecker.canReadContacts()
            val r2 = permissionChecker.canWriteContacts()

            val r3 = permissionChecker.canReadExternalStorage()
            val r4 = permissionChecker.canWriteExternalStorage()

            // All four checks must pass, so one missing read or write permission, for contacts or
            // storage, leads to the request branch instead.
            if (r1 and r2 and r3 and r4) {
                //значит все разрешения уже есть

                val observable = ContactVcfHelper(ctx).generateVcf()
                // generateVcf may return null, and then nothing is subscribed and no handler runs.
                observable?.subscribe(
                    VcfStatusSuccessHandler(this@VcfStatusPositiveAction),
                    VcfStatusErrorLogger)

            } else if (!r4 or (!r1 or !r2 or !r3)) {
                fragment.requestContactPermissions(fragment.isContactPermissionDenied())
            }

        } else {
            //для api <23

            val ctx = fragment.context!!
            // Below API 23 permissions are granted at install time, so no check is made before
            // exporting.
            val observable = ContactVcfHelper(ctx).generateVcf()
            observable?.subscribe(
                VcfStatusSuccessHandlerLegacy(this@VcfStatusPositiveAction),
                VcfStatusErrorLoggerLegacy)

        }
        // Reached on every branch, including when permissions were requested or no observable came
        // back.
        dialog.dismiss()
    }

}
