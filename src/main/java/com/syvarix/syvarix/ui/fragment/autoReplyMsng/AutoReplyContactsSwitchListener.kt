/*
 * Saves a compound button's checked state as a boolean preference each time it is toggled.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.widget.CompoundButton
import com.syvarix.syvarix.model.local.PrefHelper

internal object AutoReplyContactsSwitchListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Nothing is read back here, so the stored value is always the most recent isChecked.
        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_AUTOREPLY_STATE_SEND_CONTACTS, isChecked)
    }

}
