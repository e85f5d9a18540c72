/*
 * Prints the error's stack trace, then logs its message under TestTags.tag; a null message shows
 * as "null".
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.TestTags
import io.reactivex.functions.Consumer

val SaveContactErrorLogger: Consumer<Throwable> = Consumer {
    it.printStackTrace()
    AppLog.logger.info(TestTags.tag, " - save contact error = ${it.message} - ")
}
