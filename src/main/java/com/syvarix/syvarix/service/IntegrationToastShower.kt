/*
 * Function that shows a long toast saying the message was not sent and that integration must be
 * turned on in the settings menu.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.R
import org.jetbrains.anko.longToast

internal object IntegrationToastShower : (Context) -> Unit {
    override fun invoke(context: Context) {
        val string: String? = context.getString(R.string.msg_not_sended_need_on_integration_menu_settings)
        // The hard-coded Russian text is shown only when the resource lookup yields null.
        context.longToast(string ?: "Сообщение не отправлено. Включите ИНТЕГРАЦИЮ: меню -> настройка - интеграция.")
    }
}
