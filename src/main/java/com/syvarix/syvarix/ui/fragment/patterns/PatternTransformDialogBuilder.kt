/*
 * Configures an alert with the patterns_can_be_transform message. Its single OK button saves the
 * pattern: the action receives this builder and reads its fragment field.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

class PatternTransformDialogBuilder(val fragment: EditPatternFragment) : Function1<AlertDialogBuilder, Unit> {
    fun configure(alertBuilder: AlertDialogBuilder) {
        alertBuilder.message(R.string.patterns_can_be_transform)
        alertBuilder.positiveButton(R.string.ok, PatternTransformConfirmAction(this))
    }

    override fun invoke(builder: AlertDialogBuilder) {
        configure(builder)
    }

}
