/*
 * Resolves the error_send_wa_not_found string from the context, then shows it as a long toast.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.R
import org.jetbrains.anko.longToast

object WhatsAppNotFoundToastShower : (Context) -> Unit {
    override fun invoke(p1: Context) {
        val error = p1.getString(R.string.error_send_wa_not_found)
        p1.longToast(error)
    }
}
