/*
 * Dialog callback that reads the messenger checkbox inside the given view and can save the SMS
 * spam alert preference.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper

internal class SpamAlertConfirm(private val view: View) : (DialogInterface) -> Unit {
    // Stores the spam alert preference only when the checkbox is ticked
    override fun invoke(receiver: DialogInterface) {
        // The preference is written only while the box is checked, so the stored value is always
        // true, and unticking never clears an earlier true.
        if (view.findViewById<CheckBox>(R.id.messenger_checkbox).isChecked) PrefHelper.instance.setBooleanValue(PrefHelper.Key.SMS_SPAM_ALERT, view.findViewById<CheckBox>(R.id.messenger_checkbox).isChecked)
    }
}
