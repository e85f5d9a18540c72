/*
 * Error handler for trial activation: it prints the stack trace and logs a fixed failure line, and
 * it does not rethrow.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object TrialActivationErrorConsumer : Consumer<Throwable> {


    override fun accept(t: Throwable) {
        t.printStackTrace()
        AppLog.e("TestActivateMT", " - ОШИБКА Активации дополнительного тестового периода - ")
    }
}
