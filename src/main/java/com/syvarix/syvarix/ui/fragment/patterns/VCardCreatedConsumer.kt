/*
 * Receives the result pair from VCF generation. It shows the pair's text as a toast and updates
 * the fragment's send status on the UI thread, then logs the numeric part.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import io.reactivex.functions.Consumer

import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

import com.syvarix.syvarix.utils.AppLog

internal class VCardCreatedConsumer(private val createAction: VCardCreateClickAction) :
Consumer<Pair<Int, String>> {
    override fun accept(it: Pair<Int, String>) {
        // Skipped when the fragment has no context, but the log below still runs.
        createAction.builder.listener.fragment.context?.let { ctx ->
            ctx.runOnUiThread {
                toast(it.second)
                createAction.builder.listener.fragment.setSendVCardStatus()
            }
        }
        AppLog.logger.error(
            EditPatternFragment.TAG,
            " - Создание  VCF файла it = ${it.first} - "
        )
    }
}
