/*
 * Fills an Anko alert builder with a title and message, plus two action buttons that each dismiss
 * the dialog first. One opens a tariff web page in an external view intent, and the other shows
 * the billing fragment. An X neutral button only dismisses, and the fragment applies its dialog
 * styling last.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.content.Intent
import android.net.Uri
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import org.jetbrains.anko.AlertDialogBuilder

internal class MaxiAlertHelper(private val fragment: CreateEditAutoReplyFragment) : (AlertDialogBuilder) -> Unit {
  override fun invoke(builder: AlertDialogBuilder) {
    builder.configureMaxiAlert()
  }
  private fun AlertDialogBuilder.configureMaxiAlert() {
    val text = fragment.getString(R.string.autoreply_hard_reply_plus)
    title(fragment.getString(R.string.available_on_maxi))
    message(text)
    negativeButton(R.string.billing_open_differen_tarif) {
      dismiss()
      fragment.startActivity(Intent(Intent.ACTION_VIEW).apply {
        val cntr = PrefHelper.instance
        // The country flag from the PrefHelper singleton picks which of two tariff URL strings the
        // intent opens.
        when (cntr.isCountryNotKz) {
          true -> data = Uri.parse(fragment.getString(R.string.url_different_tariff))
          false -> data = Uri.parse(fragment.getString(R.string.url_different_tariff_kz))
        }
      })
    }
    positiveButton(R.string.prosto_buy) {
      dismiss()
      // When getMainActivity returns null, the safe call shows nothing.
      fragment.getMainActivity()?.showFragment(BillingFragment.newInstance(fragment.getMainActivity()),
          BillingFragment.tag, false)
    }
    neutralButton("X", MaxiDialogDismiss)
    cancellable(true)
    fragment.styleDialog(dialog)
  }
}
