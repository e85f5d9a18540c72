/*
 * Handles the dialog's create button. On API 23 and newer it generates the VCF only when contacts
 * and external storage are both readable and writable, and otherwise asks the fragment for
 * permissions. Older devices generate directly. Results go to a success handler that toasts and
 * updates the fragment, or to an error logger.
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import android.content.DialogInterface
import android.os.Build
import com.syvarix.syvarix.utils.ContactVcfHelper
import com.syvarix.syvarix.utils.PermissionChecker

internal class PermissionPositiveAction(
    val outer: PermissionDialogBuilderAction
) : (DialogInterface) -> Unit {
    private fun handleClick(
        that: DialogInterface
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permChecker = PermissionChecker(
                outer.outer.outer.context!!
            )
            val canRead = permChecker.canReadContacts()
            val canWrite = permChecker.canWriteContacts()
            val canReadSD = permChecker.canReadExternalStorage()
            val canWriteSD = permChecker.canWriteExternalStorage()

            if (canRead and canWrite and canReadSD and canWriteSD) {
                ContactVcfHelper(
                    outer.outer.outer.context!!
                ).generateVcf()
                        ?.subscribe(
                            VcfCreateSuccessHandler(
                                parent = this@PermissionPositiveAction
                            ),
                            VcfCreateErrorLogger
                        )
            } else if (!canWriteSD or (!canRead or !canWrite or !canReadSD)) {
                outer.outer.outer
                        .requestContactPermissions(
                            outer.outer.outer.isContactPermissionDenied()
                        )
            }
        } else {
            ContactVcfHelper(
                outer.outer.outer.context!!
            ).generateVcf()
                    ?.subscribe(
                        VcfCreateSuccessHandlerLegacy(
                            parent = this
                        ),
                        VcfCreateErrorLoggerLegacy
                    )
        }
        // Runs on every path, so the dialog closes while the permission request or VCF generation
        // is still pending.
        that.dismiss()
    }

    override fun invoke(
        p1: DialogInterface
    ) {
        handleClick(
            that = p1
        )
    }
}
