/*
 * Writes the compound button's new checked state to KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_GROUP
 * on every change, including programmatic setChecked calls; one shared object instance serves
 * every button.
 */
package com.syvarix.syvarix.ui.fragment.integration

import android.widget.CompoundButton
import com.syvarix.syvarix.model.local.PrefHelper

object GroupNotifyListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_GROUP, isChecked)
    }
}
