/*
 * Writes the checkbox state to preferences on each toggle, so the read-notify integration setting
 * follows the switch.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import android.widget.CompoundButton
import com.syvarix.syvarix.model.local.PrefHelper

object IntegrationReadNotifyListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

        PrefHelper.instance.setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_NEED_SET_READ_NOTIFY, isChecked)

    }
}
