/*
 * RxJava error consumer for VCF generation on the API 23+ path; logs the throwable's message under
 * the fragment's tag.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object VCardErrorLogger : Consumer<Throwable> {
  override fun accept(t: Throwable) {
    AppLog.logger.error(CreateEditAutoReplyFragment.tag, " - ERROR Создание  VCF файла error.msg = ${t.message} - ")
  }
}
