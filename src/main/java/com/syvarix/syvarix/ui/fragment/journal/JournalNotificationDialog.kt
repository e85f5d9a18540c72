/*
 * Anko dialog callback that fills in a notifications-are-off warning: a title, a message, an OK
 * button that opens the system notification settings, and a cancel button that does nothing.
 */
package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

class JournalNotificationDialog(val fragment: JournalFragment) : (AlertDialogBuilder) -> Unit {
    private fun buildDialog(builder: AlertDialogBuilder) {
        with(builder) {
            title(R.string.attention)
            message(R.string.notification_is_off)
            // The listener keeps this object so that it can reach the fragment's context.
            positiveButton(R.string.ok,
                    JournalOpenSettingsListener(
                            this@JournalNotificationDialog
                    )
            )
            negativeButton(R.string.cancel,
                    JournalCancelListener.instance
            )
        }
    }

    override fun invoke(p1: AlertDialogBuilder) {
        buildDialog(p1)
    }
}
