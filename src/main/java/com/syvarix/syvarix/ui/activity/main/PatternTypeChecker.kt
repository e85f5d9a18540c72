/*
 * Returns false only when the list holds both SMS-category and WhatsApp-category patterns, and
 * true for any other mix, including an empty list.
 */
package com.syvarix.syvarix.ui.activity.main

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Function

object PatternTypeChecker : Function<List<SmsPattern>, Boolean> {
    override fun apply(it: List<SmsPattern>): Boolean {
        val smsPatterns = it.filter { it.category == PatternUtil.Category.smsType() }
        // For example, [SMS, SMS] gives true, [SMS, WhatsApp] gives false, and [WhatsApp] alone
        // skips this branch and gives true.
        if (smsPatterns.isNotEmpty()) {
            val waPatterns = it.filter { it.category == PatternUtil.Category.whatsAppType() }
            // SMS and WhatsApp patterns present together
            if (waPatterns.isNotEmpty()) return false
            return true
        }
        return true
    }
}
