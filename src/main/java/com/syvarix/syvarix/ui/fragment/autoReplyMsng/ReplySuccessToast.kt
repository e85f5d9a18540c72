/*
 * Toasts the pattern-generation success string on the given context, with the same effect as
 * MultiReplySuccessToast.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.Context
import com.syvarix.syvarix.R
import org.jetbrains.anko.toast

internal object ReplySuccessToast {

    fun showSuccessToast(context: Context) {
        val str3 = context.getString(R.string.autoreply_create_generatestatndartpattrn_succes)
        context.toast(str3)
    }

}
