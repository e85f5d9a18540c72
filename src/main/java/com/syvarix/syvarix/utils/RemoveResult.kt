package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.SendMessengerUtils

/**
 * The messenger of a CRM message: its package (kept in the message's lastError) and its name
 * (kept in remoteId). Modes are the push's messenger types: 1 WhatsApp, 2 WhatsApp Business,
 * 3 Viber.
 */
class RemoveResult {
    fun errorFor(mode: Int): String = when (mode) {
        2 -> SendMessengerUtils.whatsAppBusinessPackage
        3 -> SendMessengerUtils.viberPackage
        else -> SendMessengerUtils.whatsAppPackage
    }

    /** The messenger chosen in the settings. */
    fun errorText(): String = PrefHelper.getInstance().getDefaultWhatsAppPackage()

    fun newUuid(): String = errorText()

    fun removeIdFor(pack: String): String = when (pack) {
        SendMessengerUtils.whatsAppBusinessPackage -> SendMessengerUtils.whatsAppBusinessName
        SendMessengerUtils.viberPackage -> SendMessengerUtils.viberName
        else -> SendMessengerUtils.whatsAppName
    }

    fun encode(pack: String): String = removeIdFor(pack)
}
