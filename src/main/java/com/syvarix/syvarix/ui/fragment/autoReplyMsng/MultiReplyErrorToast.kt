/*
 * Toasts the pattern-generation error string on the given context, the same text ReplyErrorToast
 * and MultiReplyRetryErrorToast show.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.Context
import com.syvarix.syvarix.R
import org.jetbrains.anko.toast

internal object MultiReplyErrorToast {

    fun showErrorToast(context: Context) {
        val str3 = context.getString(R.string.autoreply_btn_create_generatestatndartpattrn_error)
        context.toast(str3)
    }

}
