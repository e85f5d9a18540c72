/*
 * Works the same way as DeleteAutoReplyErrorLogger: it logs the error message under the same tag
 * and does nothing more.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object DeleteAutoReplyErrorLogger2 : Consumer<Throwable> {
	override fun accept(it: Throwable) {
		AppLog.logger.info("TAG_INFO_TEST", " -- fDeleteAllAutoReplyFromMtbkv Error msg = ${it.message} --")
	}
}
