/*
 * Logs VCF generation failures with the same text as the other logger. Its shared instance handles
 * errors on the pre-M path, which has no permission checks.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import io.reactivex.functions.Consumer

import com.syvarix.syvarix.utils.AppLog

internal class VCardFallbackErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        AppLog.logger.error(
            EditPatternFragment.TAG,
            " - ERROR Создание  VCF файла error.msg = ${error.message} - "
        )
    }

    companion object {
        val FALLBACK_ERROR_LOGGER = VCardFallbackErrorLogger()
    }
}
