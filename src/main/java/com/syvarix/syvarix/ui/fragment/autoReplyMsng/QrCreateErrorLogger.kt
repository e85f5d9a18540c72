/*
 * An error consumer that logs the throwable's message under the TestTags.autoReplyQr tag and then
 * prints its stack trace.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.TestTags
import io.reactivex.functions.Consumer

internal object QrCreateErrorLogger :  Consumer<Throwable>{
    override fun accept(e: Throwable) {
        AppLog.logger.e(TestTags.autoReplyQr, " - sub throw - ошибка при создании QR для АвтоОтвета - e.message = ${e.message} - ")
        e.printStackTrace()
    }

}
