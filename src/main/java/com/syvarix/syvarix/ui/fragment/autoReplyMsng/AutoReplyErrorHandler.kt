/*
 * Handles a stream error by logging its message, reporting the throwable to the crash reporter,
 * then printing its stack trace.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

internal object AutoReplyErrorHandler : Consumer<Throwable> {
	override fun accept(it: Throwable) {
		AppLog.logger.info(AutoReplyMsgUtils.tag, " - ОШИБКА = ${it.message}")
		ErrorReporter.CrashReporter.report(AutoReplyMsgUtils.tag, it)
		it.printStackTrace()
	}
}
