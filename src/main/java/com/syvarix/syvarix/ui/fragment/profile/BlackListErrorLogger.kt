/*
 * Rx error Consumer for the black-list save in ProfileLoadObserver: it logs the message under
 * ProfileFragment's tag through AppLog's debug logger, then prints the stack trace.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object BlackListErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        AppLog.logger.logDebug(
            ProfileFragment.getTag(),
            " - Error BlackListUtil.instance.saveFromServ = ${e.message} - "
        )
        e.printStackTrace()
    }
}
