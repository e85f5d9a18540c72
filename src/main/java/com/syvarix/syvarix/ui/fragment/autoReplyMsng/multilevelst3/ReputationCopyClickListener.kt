/*
 * On click, hands the sender field of the template held at pair.second.second to copyText, then
 * closes the fragment's reputation dialog.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.view.View
import com.syvarix.syvarix.utils.AutoReplyTemplate

internal class ReputationCopyClickListener(private val holder: ReputationQrDialogAction, private val pair: Pair<*, *>) : View.OnClickListener {

    override fun onClick(v: View?) {

        val fragment = holder.fragment
        val text = ((pair.second as Pair<*, *>).second as AutoReplyTemplate).sender
        // A null sender is passed on as an empty string.
        AutoReplysMsgFragmentSt3.copyText(fragment, text ?: "")
        AutoReplysMsgFragmentSt3.getReputationDialog(holder.fragment)?.dismiss()
    }
}
