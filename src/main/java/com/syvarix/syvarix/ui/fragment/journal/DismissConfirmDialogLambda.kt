/*
 * Holds a reusable dialog callback that dismisses whichever dialog it receives.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.DialogInterface

internal val DismissConfirmDialogLambda = object : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {
        dialogInterface.dismiss()
    }
}
