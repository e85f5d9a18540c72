/*
 * Legacy counterpart of VcfStatusSuccessHandler. It toasts the pair's string on the UI thread,
 * updates the fragment reached through configurer.toggleListener, and logs the pair's Int at error
 * level.
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer
import kotlin.Pair
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

internal class VcfStatusSuccessHandlerLegacy(
    val parent: VcfStatusPositiveAction
) : Consumer<Any> {
    private fun showResult(it: Pair<Int, String>) {
        // If the fragment has no context, no toast is shown and its status stays unchanged, but
        // the log line is still written.
        parent.configurer.toggleListener.fragment.context
                ?.runOnUiThread {
                    toast(it.second)
                    this@VcfStatusSuccessHandlerLegacy.parent.configurer.toggleListener.fragment
                            .setSendVCardStatusFastSend()
                }

        AppLog.logger.error(MessageFastSend.TAG, " - Создание  VCF файла it = ${it.first} - ")
    }

    override fun accept(
        t: Any
    ) {
        showResult(
            it = t as Pair<Int, String>
        )
    }
}
