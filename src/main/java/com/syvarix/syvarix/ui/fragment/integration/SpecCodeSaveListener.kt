/*
 * On click, reads the code input's text and stores it under KEY_INTEGRATION_SPEC_CODE. When the
 * text is null or empty, it first unchecks the paired switch, and the empty value is still stored.
 */
package com.syvarix.syvarix.ui.fragment.integration

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.textfield.TextInputEditText
import com.syvarix.syvarix.model.local.PrefHelper

class SpecCodeSaveListener(val codeInput: TextInputEditText?, val switchView: SwitchCompat?) : View.OnClickListener {
    override fun onClick(v: View?) {
        val value = codeInput?.text?.toString()
        if (value.isNullOrEmpty()) {
            switchView?.isChecked = false
        }
        PrefHelper.getInstance().setStringValue(PrefHelper.Key.KEY_INTEGRATION_SPEC_CODE, value)
    }
}
