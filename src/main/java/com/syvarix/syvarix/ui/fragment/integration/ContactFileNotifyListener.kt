/*
 * Writes the compound button's new checked state to
 * KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_CONTACT_FILE on every change, including programmatic
 * setChecked calls; as an object it is one shared instance.
 */
package com.syvarix.syvarix.ui.fragment.integration

import android.widget.CompoundButton
import com.syvarix.syvarix.model.local.PrefHelper

object ContactFileNotifyListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_CONTACT_FILE, isChecked)
    }
}
