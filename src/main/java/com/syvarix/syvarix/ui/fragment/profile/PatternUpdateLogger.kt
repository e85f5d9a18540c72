/*
 * Pass-through stream step that logs each pattern-update boolean and emits that same value
 * unchanged.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function

object PatternUpdateLogger : Function<Boolean, Boolean> {

    override fun apply(it: Boolean): Boolean {
        logPatternUpdate(it)
        return it
    }

    /**
     * Returns its input, but apply ignores this result and returns the original value itself.
     */
    private fun logPatternUpdate(it: Boolean): Boolean {
        AppLog.e("GetTamplate", "Pattern gen upd = $it")
        return it
    }
}
