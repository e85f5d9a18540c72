/*
 * Warns about integration spam twice: first as a short toast, then as a notification built through
 * NotificationUtil.
 */
package com.syvarix.syvarix.utils

import android.content.Context

import com.syvarix.syvarix.R

import org.jetbrains.anko.toast

internal object SpamIntegrationToast : (Context) -> Unit {
    fun showSpamIntegrationToast(context: Context) {
        var msg = context.getString(R.string.toast_integration_spam)

        context.toast(msg)

        // A new NotificationUtil is created on each call, bound to the given context.
        var nm = NotificationUtil(context)

        nm.showNotification(context.getString(R.string.toast_integration_spam))
    }

    override fun invoke(context: Context) {
        showSpamIntegrationToast(context)
    }
}
