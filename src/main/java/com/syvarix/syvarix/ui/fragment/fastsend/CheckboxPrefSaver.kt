/*
 * Dialog callback that copies the messengerCheckbox state from the captured view into preferences
 * under the given key when it is invoked.
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper

internal class CheckboxPrefSaver(
    private val view: View,
    private val key: PrefHelper.Key
) : (DialogInterface) -> Unit {
    private fun saveChecked(
        that: DialogInterface
    ) {
        val checkBox = view.findViewById<CheckBox>(R.id.messengerCheckbox)

        // Only a checked box writes, so this stores true and never resets the key to false; an
        // unchecked box leaves the stored value as it was.
        if (checkBox.isChecked) {
            PrefHelper.getInstance().setBooleanValue(
                key,
                view.findViewById<CheckBox>(R.id.messengerCheckbox).isChecked
            )
        }
    }

    override fun invoke(
        p1: DialogInterface
    ) {
        saveChecked(
            that = p1
        )
    }
}
