/*
 * Final error consumer for the variant-walk subscription: prints the stack trace and logs a fixed
 * error line.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.ImportExportAutoReply

import com.syvarix.syvarix.utils.AppLog

import io.reactivex.functions.Consumer

internal object ReplyErrorLogger : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        t.printStackTrace()
        AppLog.logger.error("ExportAutoReplyFragment", " - Error Get All AutoReply - ")
    }
}
