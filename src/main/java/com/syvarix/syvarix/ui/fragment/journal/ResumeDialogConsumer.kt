/*
 * Shows an alert for each emitted string, offering premium. Its positive button opens the billing
 * fragment through the toolbar controller, and its negative button just closes the alert.
 */
package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import io.reactivex.functions.Consumer
import org.jetbrains.anko.alert

class ResumeDialogConsumer(private val fragment: JournalFragment) : Consumer<String> {
    override fun accept(s: String) {
        val activity = fragment.activity
        // Without an attached activity, nothing is shown.
        if (activity != null) {
            activity.alert {
                message(R.string.available_15proc)
                positiveButton(R.string.get_premium) {
                    dismiss()
                    fragment.toolbarController?.showFragment(BillingFragment.newInstance(fragment?.toolbarController), BillingFragment.getTag(), false)
                }
                negativeButton(R.string.cancel) {
                    dismiss()
                }
                cancellable(true)
            }.show()
        }
    }
}
