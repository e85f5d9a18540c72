/*
 * Logs each throwable to ErrorReporter, tagged with the profile fragment tag plus "genVC", and
 * writes its message to the app logger under the same fragment tag.
 */
package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.ui.fragment.profile.ProfileFragment
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object VcfErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        ErrorReporter.logError(ProfileFragment.getTag() + "genVC", e)
        AppLog.logger.error(ProfileFragment.getTag(), " - ERROR Создание  VCF файла error.msg = ${e.message} - ")
    }
}
