/*
 * Error handler for VCF file creation that logs the error message under the profile fragment's tag
 * and does nothing else.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object VcfErrorConsumer : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        AppLog.logger.e(
                ProfileFragment.getTag(),
                " - ERROR Создание  VCF файла error.msg = ${error.message} - "
        )
    }
}
