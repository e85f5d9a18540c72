/*
 * Shows the same integration-spam string twice, once as a toast and once as a notification built
 * by NotificationUtil. Android toasts need a thread with a Looper, which is normally the main
 * thread.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.utils.NotificationUtil
import org.jetbrains.anko.toast

object ShowSpamToastAction : (Context) -> Unit {
    override fun invoke(context: Context) {
        showSpamToast(context)
    }

    private fun showSpamToast(context: Context) {
        context.toast(context.getString(R.string.toast_integration_spam))
        NotificationUtil(context).showNotification(context.getString(R.string.toast_integration_spam))
    }
}
