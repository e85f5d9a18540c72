/*
 * Fills an Anko alert builder with a premium offer for the journal fragment, titled with the
 * purchased license count and with a body that embeds any advertisement text. Every button first
 * closes the alert, then opens an external tariff page, shows the billing fragment, or swaps the
 * fragment's current dialog for the free-premium dialog.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Intent
import android.net.Uri
import com.syvarix.syvarix.R
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import com.syvarix.syvarix.utils.AdditionalWorkUtil
import com.syvarix.syvarix.utils.AlertDialogUtils
import org.jetbrains.anko.AlertDialogBuilder

/**
 * Usable wherever an Anko alert initializer lambda is expected; invoke only delegates to
 * configureDialog.
 */
class ResumeAlertBuilder(private val subscription: SubscriptionInfo2, private val fragment: JournalFragment) : (AlertDialogBuilder) -> Unit {
    override fun invoke(builder: AlertDialogBuilder) {
        configureDialog(builder)
    }

    fun configureDialog(alert: AlertDialogBuilder) {
        // With no advertisement or no advertisement text, the same template is formatted with an
        // empty string.
        val adv = if (subscription.advertisement != null) {
            StringBuilder().append(
                    if (subscription.advertisement!!.text != null)
                        fragment.getString(R.string.alert_new_body_needpremium, subscription.advertisement?.text)
                    else
                        fragment.getString(R.string.alert_new_body_needpremium, "")
            ).toString()
        } else {
            fragment.getString(R.string.alert_new_body_needpremium, "")
        }
        val sTitle = fragment.getString(R.string.fragment_billing_free_title)
        val count = AdditionalWorkUtil.licenseCount
        // A detached fragment has no context, so the title falls back to a fixed string.
        val title = fragment.context?.getString(R.string.count_license_has_buy_premium, count) ?: "Ошибка"
        alert.title(title)
        alert.message(adv)

        alert.negativeButton(R.string.billing_open_differen_tarif) {
            dismiss()
            val browserIntent = Intent(Intent.ACTION_VIEW)
            if (PrefHelper.getInstance().isCountryNotKz()) {
                browserIntent.data = Uri.parse(fragment.getString(R.string.url_different_tariff))
            } else {
                browserIntent.data = Uri.parse(fragment.getString(R.string.url_different_tariff_kz))
            }
            browserIntent.data = Uri.parse(fragment.getString(R.string.url_different_tariff))

            fragment.startActivity(browserIntent)
        }
        alert.positiveButton(R.string.prosto_buy) {
            dismiss()
            fragment.toolbarController?.showFragment(BillingFragment.newInstance(fragment?.toolbarController), BillingFragment.getTag(), false)
        }
        alert.neutralButton("X") {
            dismiss()
            // The old dialog is dismissed before the field is reassigned, so one stays open;
            // context!! throws if detached.
            fragment.appDialog?.dismiss()
            fragment.appDialog = AlertDialogUtils.showFreePremiumDialog(fragment.context!!)
        }
        alert.cancellable(true)
    }
}
