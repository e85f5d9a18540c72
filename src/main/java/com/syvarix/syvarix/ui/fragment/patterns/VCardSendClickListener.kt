/*
 * On click, builds and shows the vCard alert from the fragment's activity. Nothing appears when
 * the fragment has no activity.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.view.View

import org.jetbrains.anko.alert

internal class VCardSendClickListener(val fragment: EditPatternFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.activity?.alert {
            VCardPermissionAlertBuilder(this@VCardSendClickListener).configureAlert(this)
        }?.show()
    }

}
