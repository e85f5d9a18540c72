/*
 * Logs the boolean result of saving a history message at error level, under the TestEditPatternWh
 * tag.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object HistorySaveLogger : Consumer<Boolean> {
    override fun accept(t: Boolean) {
        AppLog.logger.e("TestEditPatternWh", " - Save history msg = $t- ")
    }

}
