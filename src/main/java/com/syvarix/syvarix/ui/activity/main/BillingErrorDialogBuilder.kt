/*
 * Fills an Anko alert dialog builder with an attention title, a purchase message and an OK button
 * that dismisses it.
 */
package com.syvarix.syvarix.ui.activity.main

import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

object BillingErrorDialogBuilder: Function1<AlertDialogBuilder, Unit> {
    override fun invoke(builder: AlertDialogBuilder) {
        builder.run {
            title(R.string.attention)
            message(R.string.gglpay_buy_app)
            positiveButton(R.string.ok) { dismiss() }
        }
    }
}
