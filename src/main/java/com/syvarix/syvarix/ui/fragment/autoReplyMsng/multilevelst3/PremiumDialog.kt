/*
 * Fills a builder passed in by the caller with an upgrade prompt and stores the resulting dialog
 * in the fragment's premiumDialog field. Each of its three buttons first calls dismiss(), then
 * either opens a tariff web page, opens the billing screen, or just closes.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.content.Intent
import android.net.Uri
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import org.jetbrains.anko.AlertDialogBuilder

internal class PremiumDialog(private val fragment: AutoReplysMsgFragmentSt3) {

    fun buildPremiumDialog(builder: AlertDialogBuilder) {
        val message = fragment.getString(R.string.autoreply_hard_reply_plus)
        val title = fragment.getString(R.string.available_on_maxi)

        builder.title(title)
        builder.message(message)
        builder.negativeButton(R.string.billing_open_differen_tarif) {
            dismiss()
            val intent = Intent(Intent.ACTION_VIEW)
            // The tariff link depends on the country flag: one URL when isCountryNotKz is true,
            // the other otherwise.
            if (PrefHelper.instance.isCountryNotKz) {
                intent.data = Uri.parse(fragment.getString(R.string.url_different_tariff))

            } else {
                intent.data = Uri.parse(fragment.getString(R.string.url_different_tariff_kz))
            }

            fragment.startActivity(intent)
        }
        builder.positiveButton(R.string.prosto_buy) {
            dismiss()
            val activity = fragment.mainActivity
            // The billing screen opens only when the fragment still has a main activity.
            if (activity != null)
                activity.showFragment(BillingFragment.newInstance(fragment.mainActivity), BillingFragment.tag, false)
        }

        builder.neutralButton("X") {
            dismiss()
        }


        builder.cancellable(true)
        fragment.premiumDialog = builder.dialog
    }
}
