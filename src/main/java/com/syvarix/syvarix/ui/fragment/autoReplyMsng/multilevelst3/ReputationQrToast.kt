/*
 * Shows the text field of the template stored at pair.second.second as a long toast, using an
 * empty string when that text is null.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.content.Context
import com.syvarix.syvarix.utils.AutoReplyTemplate
import org.jetbrains.anko.longToast

internal class ReputationQrToast(private val prCreateRepCompQRCode: Pair<*, *>) {

    fun show(context: Context) {
        val text = ((prCreateRepCompQRCode.second as Pair<*, *>).second as AutoReplyTemplate).text
        context.longToast(text ?: "")
    }
}
