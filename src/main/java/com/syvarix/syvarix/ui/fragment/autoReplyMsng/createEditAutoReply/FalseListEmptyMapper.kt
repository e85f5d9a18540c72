/*
 * Reduces a list of per-rule save results to one flag that is true only when no entry is false,
 * and logs that flag at error level.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import com.syvarix.syvarix.utils.AppLog

import io.reactivex.functions.Function

object FalseListEmptyMapper : Function<List<Boolean>, Boolean> {
    override fun apply(savedRules: List<Boolean>): Boolean {
        return isAllSaved(savedRules)
    }

    // True when no rule failed to save
    private fun isAllSaved(savedRules: List<Boolean>): Boolean {
        // For [true, false, true] one false remains, so the result is false; for an empty list
        // nothing is filtered out, so the result is true.
        val listFalseSave = savedRules.filter { it == false }
        val result = listFalseSave.isNullOrEmpty()
        AppLog.logger.e(CreateEditAutoReplyFragment.TAG, " - save temp var listFalseSave.isNullOrEmpty() = $result - ")
        return result
    }
}
