/*
 * Success consumer for a reply-count save. It ignores the emitted flag and rule and only writes a
 * fixed log line.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object ReplyCountSavedLogger : Consumer<Pair<Boolean, AutoReplyRule2>> {
   override fun accept(it: Pair<Boolean, AutoReplyRule2>) {
       AppLog.logger.info(AutoReplyMsgUtils.tag, "- save upd send autoreply count -")
   }
}
