/*
 * Logs the emitted save result under TestTags.tag, the same tag SaveContactErrorLogger uses.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.TestTags
import io.reactivex.functions.Consumer

val SaveContactSuccessLogger: Consumer<Boolean> = Consumer {
    AppLog.logger.info(TestTags.tag, " - save contact = $it - ")
}
