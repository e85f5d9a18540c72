/*
 * Fills an Anko alert builder with an upgrade prompt that has three exits: a tariff page in the
 * browser, the billing screen, or close. Every button dismisses the dialog before it acts. The
 * built dialog is then given to the fragment through a static setter.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.Intent
import android.net.Uri
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import org.jetbrains.anko.AlertDialogBuilder

internal class MaxiChatBotAlertBuilder(private val fragment: AutoReplySettingsFragment) {

    fun buildMaxiChatBotAlert(builder: AlertDialogBuilder) {
        val message = fragment.getString(R.string.autoreply_hard_reply_plus)
        val title = fragment.getString(R.string.available_on_maxi)
        builder.title(title)
        builder.message(message)
        builder.negativeButton(R.string.billing_open_differen_tarif) {
            dismiss()
            val browserIntent = Intent(Intent.ACTION_VIEW)
            // Picks the tariff URL by country: the general resource unless the country check
            // reports KZ, in which case the KZ resource is used.
            if (PrefHelper.getInstance().isCountryNotKz()) {
                browserIntent.setData(Uri.parse(fragment.getString(R.string.url_different_tariff)))
            } else {
                browserIntent.setData(Uri.parse(fragment.getString(R.string.url_different_tariff_kz)))
            }
            fragment.startActivity(browserIntent)
        }
        builder.positiveButton(R.string.prosto_buy) {
            dismiss()
            // If the router is null, the billing screen is not shown; the router is looked up
            // again to pass into BillingFragment.
            val mainRouter = AutoReplySettingsFragment.getMainRouter(fragment)
            mainRouter?.showFragment(BillingFragment.newInstance(AutoReplySettingsFragment.getMainRouter(fragment)), BillingFragment.TAG, false)
        }
        builder.neutralButton("X") { dismiss() }
        builder.cancellable(true)
        // Reading builder.dialog here assumes every button and option above has already been set.
        AutoReplySettingsFragment.setAlertDialog(fragment, builder.dialog)
    }

}
