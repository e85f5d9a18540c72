package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.view.View

/**
 * Closes the reputation dialog stored for the holder's fragment, and does nothing if none is
 * stored.
 */
internal class DismissClickListener(private val holder: ReputationQrDialogAction) : View.OnClickListener {

    override fun onClick(v: View?) {
        AutoReplysMsgFragmentSt3.getReputationDialog(holder.fragment)?.dismiss()
    }
}
