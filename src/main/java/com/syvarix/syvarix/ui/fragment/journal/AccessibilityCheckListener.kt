/*
 * Saves whether the accessibility checkbox in the dialog's view is ticked to a boolean preference
 * when a dialog button is clicked, then dismisses the dialog.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import kotlin.jvm.internal.Ref

/**
 * The view is read through the Ref only at click time, so it can be assigned after this listener
 * is built.
 */
class AccessibilityCheckListener(val viewRef: Ref.ObjectRef<View?>) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // a missing view or checkbox counts as unchecked
        val checkBox = viewRef.element?.findViewById<CheckBox>(R.id.needCheckAccessibilityCheckBox)
        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_STATE_SETTINGS_NEED_CHECK_ACCEBILITY,
                checkBox?.isChecked ?: (viewRef.element?.findViewById<CheckBox>(R.id.needCheckAccessibilityCheckBox)?.isChecked
                        ?: false))
        di?.dismiss()
    }
}
