/*
 * Click listener that opens the permission alert on the fragment's activity. While the fragment
 * has no activity, a click does nothing.
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import android.view.View
import org.jetbrains.anko.alert

internal class ShowPermissionDialogClick(
    val outer: MessageFastSend
) : View.OnClickListener {
    private fun showDialog(
        v: View
    ) {
        outer.activity
                ?.alert(PermissionDialogBuilderAction(outer = this))
                ?.show()
    }

    override fun onClick(
        p0: View
    ) {
        showDialog(
            v = p0
        )
    }
}
