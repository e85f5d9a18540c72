/*
 * Positive-button handler of the Maxi alert: it dismisses the dialog, clears the fragment back
 * stack, then shows a new BillingFragment through the main activity.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.content.DialogInterface
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment

class OpenBillingAction(private val dialogBuilder: MaxiChatBotAlertBuilder): Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()

        // Flag 1 is POP_BACK_STACK_INCLUSIVE; with a null name it pops every entry on the parent
        // manager's stack.
        dialogBuilder.fragment.getParentFragmentManager().popBackStack(null, 1)

        // If getMainActivity() returns null, the ?. skips showFragment, but the dialog is already
        // closed and the stack already popped.
        dialogBuilder.fragment.getMainActivity()?.showFragment(BillingFragment.newInstance(
            dialogBuilder.fragment.getMainActivity()), BillingFragment.getTag(), false)
    }
}
