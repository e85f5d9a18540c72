/*
 * Handles each change of the send-vCard checkbox by showing the vCard alert, then forces the box
 * back to unchecked.
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import android.widget.CheckBox
import android.widget.CompoundButton
import com.syvarix.syvarix.R
import org.jetbrains.anko.alert

/**
 * Listener of the "send vCard" checkbox: shows an alert and unchecks the box.
 */

class VcfStatusToggleListener(val fragment: MessageFastSend) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

        // With no activity no alert is shown, but the box below is still unchecked.
        fragment.activity?.let {
            it.alert(VcfStatusAlertConfigurer(this@VcfStatusToggleListener)).show()
        }

        fragment.requireView().findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard).let {
            it.isChecked = false
        }
    }
}
