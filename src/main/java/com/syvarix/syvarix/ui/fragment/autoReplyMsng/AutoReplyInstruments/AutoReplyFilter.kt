/*
 * Decides two things for auto-reply handling: whether a rule may run, and whether a contact is a
 * chatbot admin. The admin list is read from PrefHelper on every call.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.PrefixUtil

class AutoReplyFilter {

    /**
     * Accepts every rule; the rule is never inspected.
     */
    fun isAllowed(rule: AutoReplyRule): Boolean {
        return true
    }

    /**
     * Matches sContactNumber exactly as passed against each stored admin entry; the normalized
     * form is only logged. An empty list returns false before any normalizing.
     */
    fun checkAdminNumber(sContactNumber: String): Boolean {

        val chatbotAdminsList: List<String> = PrefHelper.instance.chatbotAdminsList
        var r_admin = false

        //Если список номеров администраторов пуст, всегда возвращаем false
        if (chatbotAdminsList.isEmpty()) {
            AppLog.logger.e("TAG_LIMIT_TEST"," -- Админ лист ПУСТ -- ")
            return r_admin
        }

        val sEditContactNumber = PrefixUtil.instanceLazy.normalizeNumber(sContactNumber)

        val numberAdmin = chatbotAdminsList.find { numUser ->
            AppLog.logger.e("TAG_LIMIT_TEST"," ---- sContactNumber = $sContactNumber -- sEditContactNumber = $sEditContactNumber - numberAdmin = $numUser -")
            numUser == sContactNumber
        }

        // find gives null when no entry matches, which yields false.
        r_admin = !numberAdmin.isNullOrEmpty()
        AppLog.logger.e("TAG_LIMIT_TEST"," -- Номер в админ листе = $r_admin -- ")
        return r_admin
    }
}
