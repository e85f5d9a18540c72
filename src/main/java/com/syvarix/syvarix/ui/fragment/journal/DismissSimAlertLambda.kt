/*
 * Dismisses the stored alert builder rather than the DialogInterface passed to invoke.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.DialogInterface
import org.jetbrains.anko.AlertDialogBuilder

internal class DismissSimAlertLambda(private val dialogBuilder: AlertDialogBuilder) : Function1<DialogInterface, Unit> {

    override fun invoke(p1: DialogInterface) {
        dialogBuilder.dismiss()
    }
}
