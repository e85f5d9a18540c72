/*
 * Error consumer for the integration tutorial request. It logs the throwable's message under the
 * IntegrationFragment tag and stores nothing.
 */
package com.syvarix.syvarix.ui.fragment.integration

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object TutorialRequestErrorConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        AppLog.logError(IntegrationFragment.getTag(), "- Запрос туториала интеграции - error = " + e.message + " -")
    }

}
