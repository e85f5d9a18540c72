/*
 * Does the same as GenVcErrorConsumer: it reports the throwable under the genVC-suffixed tag and
 * logs the throwable's message as an error.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object GenVcErrorHandler : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        ErrorReporter.report("${ProfileFragment.TAG}genVC", t)
        AppLog.e(ProfileFragment.TAG, " - ERROR Создание  VCF файла error.msg = ${t.message} - ")
    }
}
