package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function

/**
 * Logs the pattern list and passes it on unchanged
 */
object PatternListLogger : Function<List<SmsPattern>, List<SmsPattern>> {
    override fun apply(it: List<SmsPattern>): List<SmsPattern> {
        // Builds the whole list's toString, so the cost grows with the list's size.
        AppLog.logger.e("GetTamplate", "Pattern util fGetPatternFromServerOnly it =" + it.toString())

        return it
    }

}
