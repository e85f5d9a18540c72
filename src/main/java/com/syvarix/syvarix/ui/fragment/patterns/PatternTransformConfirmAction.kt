/*
 * OK handler for the transform prompt: it ignores the dialog argument and asks EditPatternFragment
 * to persist the pattern of the builder's fragment.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.content.DialogInterface

class PatternTransformConfirmAction(private val dialogBuilder: PatternTransformDialogBuilder): Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        EditPatternFragment.callPersistPattern(dialogBuilder.fragment)
    }
}
