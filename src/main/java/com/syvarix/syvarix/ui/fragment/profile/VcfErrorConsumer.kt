package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog

internal object VcfErrorConsumer : io.reactivex.r.c_2<Throwable> {

    override fun a(error: Throwable) {
        // Only the message is logged; the stack trace is not kept.
        AppLog.logger.e(
                ProfileFragment.getLogTag(),
                " - ERROR Создание  VCF файла error.msg = ${error.message} - "
        )
    }
}
