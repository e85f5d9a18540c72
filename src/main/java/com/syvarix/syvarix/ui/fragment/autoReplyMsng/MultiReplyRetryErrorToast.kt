/*
 * Toasts the pattern-generation error text after a retry fails; the resource and display are the
 * same as in MultiReplyErrorToast.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.Context
import com.syvarix.syvarix.R
import org.jetbrains.anko.toast

internal object MultiReplyRetryErrorToast {

    fun showRetryErrorToast(context: Context) {
        val str = context.getString(R.string.autoreply_btn_create_generatestatndartpattrn_error)
        context.toast(str)
    }

}
