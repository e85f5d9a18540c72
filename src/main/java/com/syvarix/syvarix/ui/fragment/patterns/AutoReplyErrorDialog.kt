/*
 * Shows a message dialog built from the error_find_hard_autoreply_create_in_chatbot string. As a
 * Function1 it can be passed wherever a Context callback is expected, and invoke just forwards to
 * showError.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.utils.AlertDialogUtils

class AutoReplyErrorDialog : Function1<Context, Unit> {
    fun showError(receiver: Context) {
        val message = receiver.getString(R.string.error_find_hard_autoreply_create_in_chatbot)
        AlertDialogUtils.showMessageDialog(receiver, message, null)
    }

    override fun invoke(context: Context) {
        showError(context)
    }

    companion object {
        val instance = AutoReplyErrorDialog()
    }
}
