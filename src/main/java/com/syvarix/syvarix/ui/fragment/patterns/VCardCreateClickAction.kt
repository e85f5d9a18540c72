/*
 * Handles the alert's create button. On Android M and later it checks the contact and storage
 * permissions and generates the VCF only when all four are granted; otherwise it asks the fragment
 * to request permission again. Older versions generate the file at once. The dialog is closed
 * whichever path runs.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.content.DialogInterface
import android.os.Build

import com.syvarix.syvarix.utils.ContactVcfHelper
import com.syvarix.syvarix.utils.PermissionChecker

internal class VCardCreateClickAction(
    val builder: VCardPermissionAlertBuilder
) : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        // Runtime permission checks exist only from API 23, so older devices skip straight to
        // generation in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val it = builder.listener.fragment.context!!
            PermissionChecker(it).apply {
                val readContacts = canReadContacts()
                val writeContacts = canWriteContacts()
                val readStorage = canReadExternalStorage()
                val writeStorage = canWriteExternalStorage()

                // The second condition is the exact complement of the first, so exactly one branch
                // runs for any mix of the four flags.
                when {
                    readContacts
                            and writeContacts
                            and readStorage
                            // If generateVcf returns null, the safe call skips the subscription,
                            // so no toast, status change or log follows.
                            and writeStorage -> ContactVcfHelper(builder.listener.fragment.context!!)
                        .generateVcf()
                        ?.subscribe(
                            VCardCreatedConsumer(this@VCardCreateClickAction),
                            VCardErrorLogger.ERROR_LOGGER
                        )

                    // Some permission is missing: ask for it again
                    !readStorage or
                            !writeStorage or
                            !readContacts or
                            !writeContacts -> {
                        // Passes the fragment's own denied state back into its permission request.
                        builder.listener.fragment.requestContactsPermission(builder.listener.fragment.isContactsPermissionDenied())
                    }
                }
            }
        } else {
            // Same generation as above, but errors go to the fallback logger.
            ContactVcfHelper(builder.listener.fragment.context!!)
                .generateVcf()
                ?.subscribe(
                    VCardCreatedConsumer(this@VCardCreateClickAction),
                    VCardFallbackErrorLogger.FALLBACK_ERROR_LOGGER
                )
        }
        // Runs after either branch, even while a permission request or the generation is still
        // pending.
        dialog.dismiss()
    }
}
