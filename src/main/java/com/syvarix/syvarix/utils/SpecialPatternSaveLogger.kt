/*
 * Logs the boolean result of saving a special pattern under PtrnCashBack.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Consumer

object SpecialPatternSaveLogger : Consumer<Boolean> {

    override fun accept(value: Boolean) {
        AppLog.logger.info(
            "PtrnCashBack", " - Save spec ptr = $value - "
        )
    }
}
