/*
 * Handles the result pair of vCard creation. On the UI thread it toasts the pair's text and tells
 * the fragment to update its send status, then it logs the pair's number.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

internal class VCardStatusConsumer(private val action: VCardCreateClickAction):Consumer<Pair<Int, String>> {
  override fun accept(t: Pair<Int, String>?) {
    handleVCardResult(t)
  }
  
  private fun handleVCardResult(it: Pair<Int, String>?) {
    // If the fragment has no context, the UI block is skipped, but the log line below still runs,
    // and it may run before the posted block.
    action.builder.listener.fragment.context?.runOnUiThread {
      toast(it!!.second)
      action.builder.listener.fragment.setSendVCardStatus()
    }
    AppLog.logger.debug(EditPatternFragment.TAG," - Создание  VCF файла it = ${it!!.first} - ")
  }
}
