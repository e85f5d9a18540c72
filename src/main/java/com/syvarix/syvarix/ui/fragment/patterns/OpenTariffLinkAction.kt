/*
 * Negative-button handler of the Maxi alert: it dismisses the dialog, then opens a tariff web page
 * through an ACTION_VIEW intent started from the fragment.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper

class OpenTariffLinkAction(private val dialogBuilder: MaxiChatBotAlertBuilder): Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()

        val intent = Intent(Intent.ACTION_VIEW)
        // The stored country check picks the URL: true uses url_different_tariff and false uses
        // url_different_tariff_kz, both read as string resources.
        if (PrefHelper.instance.isCountryNotKz()) {
            intent.data = Uri.parse(dialogBuilder.fragment.getString(R.string.url_different_tariff))
        } else {
            intent.data = Uri.parse(dialogBuilder.fragment.getString(R.string.url_different_tariff_kz))
        }
        dialogBuilder.fragment.startActivity(intent)
    }
}
