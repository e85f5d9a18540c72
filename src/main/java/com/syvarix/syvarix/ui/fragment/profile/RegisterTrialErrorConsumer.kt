/*
 * Error handler for device registration: it prints the stack trace only when the throwable is
 * non-null, and it always logs a fixed failure line.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object RegisterTrialErrorConsumer : Consumer<Throwable?> {
    override fun accept(throwable: Throwable?) {

        throwable?.printStackTrace()
        AppLog.e("TestActivateMT", " - ОШИБКА регистрирации девайса - ")

    }
}
