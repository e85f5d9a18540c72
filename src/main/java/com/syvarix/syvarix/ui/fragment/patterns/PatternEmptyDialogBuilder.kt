/*
 * Configures an Anko alert that only reports the patterns_error_emty message, with no title. Its
 * OK button has a callback that does nothing, so the click just closes the dialog.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

class PatternEmptyDialogBuilder() : Function1<AlertDialogBuilder, Unit> {
    fun configure(alertBuilder: AlertDialogBuilder) {
        alertBuilder.message(R.string.patterns_error_emty)
        alertBuilder.positiveButton(R.string.ok, NoOpDismissAction.instance)
    }

    override fun invoke(builder: AlertDialogBuilder) {
        configure(builder)
    }

    companion object {
        val instance = PatternEmptyDialogBuilder()
    }

}
