/*
 * Shows a long toast saying a message was not sent until integration is enabled in settings. The
 * object is itself a (Context) -> Unit, so it can be passed as a callback.
 */
package com.syvarix.syvarix.utils

import android.content.Context

import com.syvarix.syvarix.R

import org.jetbrains.anko.longToast

internal object IntegrationSettingsToast : (Context) -> Unit {
    fun showIntegrationHintToast(context: Context) {
        context.longToast(
            context.getString(R.string.msg_not_sended_need_on_integration_menu_settings)
                ?: "Сообщение не отправлено. Включите ИНТЕГРАЦИЮ: меню -> настройка - интеграция."
        )
    }

    /**
     * Calling the object as a function does the same as showIntegrationHintToast.
     */
    override fun invoke(context: Context) {
        showIntegrationHintToast(context)
    }
}
