/*
 * Logs a failure while loading local patterns, using the throwable's full string form rather than
 * its message alone.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object PatternLocalErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        AppLog.e("GetTamplate", "Error Pattern getLocal = $it")
    }
}
