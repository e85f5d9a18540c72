/*
 * Saves the checkbox state to preferences on each change, so the add-to-contact Viber integration
 * setting follows the switch.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import android.widget.CompoundButton
import com.syvarix.syvarix.model.local.PrefHelper

object ViberContactCheckedListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        PrefHelper.instance.setBooleanValue(PrefHelper.Key.PREF_KEY_NEED_ADD_TO_CONTACT_VIBER_INTEGRATION, isChecked)
    }
}
