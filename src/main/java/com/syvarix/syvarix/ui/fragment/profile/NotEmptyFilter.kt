/*
 * Logs the incoming flag and lets it through only when it is false, so a true value stops the
 * chain.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Predicate

internal object NotEmptyFilter : Predicate<Boolean> {

    override fun test(it: Boolean): Boolean {
        AppLog.logger.e("CreateAutoReply", " - filter flatMap getList = isEmpty = $it")
        return !it
    }
}
