/*
 * Prints the stack trace of any Throwable it receives, then logs a fixed error line under the
 * import/export fragment's tag.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.ImportExportAutoReply

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object ErrorLogger: Consumer<Throwable> {
    override fun accept(it: Throwable) {
        it.printStackTrace()
        //log
        AppLog.logger.e(
            ImportExportAutoReplyFragment.getTag(),
            " - Error Get All AutoReply - "
        )
    }
}
