/*
 * Logs a cashback pattern-check error's message under the PtrnCashBack tag, nothing else.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Consumer

object CashBackCheckErrorLogger : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        AppLog.logger.info(
            "PtrnCashBack", " - error check pattern cash ${error.message}- "
        )
    }
}
