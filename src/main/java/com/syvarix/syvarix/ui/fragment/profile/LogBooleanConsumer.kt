/*
 * Terminal consumer that only logs each Boolean it receives and changes no state.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

internal object LogBooleanConsumer : Consumer<Boolean> {

    override fun accept(b: Boolean) {
        AppLog.logger.e("CreateAutoReply", " - sub it = $b - ")
    }
}
