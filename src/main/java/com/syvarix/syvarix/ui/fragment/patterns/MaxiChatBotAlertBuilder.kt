/*
 * Fills an Anko alert with a title and a message from the fragment's strings, plus three buttons.
 * The negative button opens a tariff link, the positive one opens billing, and "X" dismisses the
 * alert. Both action classes receive this builder and reach the fragment through its public field.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

class MaxiChatBotAlertBuilder(val fragment: EditPatternFragment) :
    Function1<AlertDialogBuilder, Unit> {
    fun configure(alertBuilder: AlertDialogBuilder) {
        val subtitle = fragment.getString(R.string.toast_for_need_tarif_maximum_text)
        val title = fragment.getString(R.string.available_on_maxi)

        alertBuilder.title(title)
        alertBuilder.message(subtitle)
        alertBuilder.negativeButton(R.string.billing_open_differen_tarif, OpenTariffLinkAction(this))
        alertBuilder.positiveButton(R.string.prosto_buy, OpenBillingAction(this))
        alertBuilder.neutralButton("X", DismissAction.instance)
        alertBuilder.cancellable(true)

        // Runs last, after every button and the cancellable flag are set, and passes the builder's
        // dialog to the fragment through its static helper.
        EditPatternFragment.callSetAlertDialog(fragment, alertBuilder.dialog)
    }

    override fun invoke(builder: AlertDialogBuilder) {
        configure(builder)
    }

}
