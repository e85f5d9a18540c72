package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.r.c_2

internal object VCardErrorLogger : c_2<Throwable> {
  /**
   * Only logs the throwable's message under the fragment tag; no user feedback.
   */
  override fun a(t: Throwable) {
    AppLog.logger.error(CreateEditAutoReplyFragment.tag, " - ERROR Создание  VCF файла error.msg = ${t.message} - ")
  }
}
