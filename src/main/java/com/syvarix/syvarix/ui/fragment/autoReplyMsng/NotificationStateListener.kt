/*
 * Stores every checked-state change of the attached button under KEY_AUTOREPLY_STATE_NOTIFICATION.
 * Which button fired the change is ignored.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.widget.CompoundButton
import com.syvarix.syvarix.model.local.PrefHelper

object NotificationStateListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        PrefHelper.getInstance().setBooleanValue(
            PrefHelper.Key.KEY_AUTOREPLY_STATE_NOTIFICATION,
            isChecked
        )
    }
}
