/*
 * Stores every checked-state change under KEY_AUTOREPLY_SEND_GROUP, whichever button triggered it.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.widget.CompoundButton
import com.syvarix.syvarix.model.local.PrefHelper

object SendGroupStateListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        PrefHelper.getInstance().setBooleanValue(
            PrefHelper.Key.KEY_AUTOREPLY_SEND_GROUP,
            isChecked
        )
    }
}
