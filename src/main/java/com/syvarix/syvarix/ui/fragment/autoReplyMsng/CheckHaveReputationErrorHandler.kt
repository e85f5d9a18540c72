/*
 * RxJava error consumer that prints the stack trace and reports the throwable to ErrorReporter
 * under a check-reputation-company tag.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

internal object CheckHaveReputationErrorHandler : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.onError("AutoReplySettingsFrg_fCheckHaveCreateReputationCompany", e)
    }

}
