package com.syvarix.syvarix.service

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

/**
 * The report tag is OneSignalPush.TAG followed by "_addStatusHistory".
 */
object AddStatusHistoryErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ErrorReporter.report(OneSignalPush.TAG + "_addStatusHistory", t)
    }
}
