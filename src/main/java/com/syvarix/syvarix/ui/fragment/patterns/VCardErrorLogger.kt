/*
 * Logs the message of a VCF generation failure under the edit-pattern tag. Its one shared instance
 * handles errors on the permission-checked path.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import io.reactivex.functions.Consumer

import com.syvarix.syvarix.utils.AppLog

internal class VCardErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        AppLog.logger.error(
            EditPatternFragment.TAG,
            " - ERROR Создание  VCF файла error.msg = ${error.message} - "
        )
    }

    companion object {
        val ERROR_LOGGER = VCardErrorLogger()
    }
}
