/*
 * Prints each error, then reports it through ErrorReporter under the fixed key
 * "AutoReplySettingsFrg_fCheckHaveCreateReputationCompany".
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object SettingsCheckErrorConsumer : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        t.printStackTrace()
        var errorReporter = ErrorReporter
        errorReporter.report("AutoReplySettingsFrg_fCheckHaveCreateReputationCompany", t)
    }
}
