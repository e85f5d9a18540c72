/*
 * Logs the boolean result of saving contact info at error level, under the TestEditPatternWh tag.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object ContactSaveLogger :  Consumer<Boolean> {
    override fun accept(t: Boolean) {
        AppLog.logger.e("TestEditPatternWh", " - Save Contact info = $t- ")
    }

}
