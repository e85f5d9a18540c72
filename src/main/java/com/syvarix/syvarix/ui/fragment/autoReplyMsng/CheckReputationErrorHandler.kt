/*
 * RxJava error consumer that prints the throwable and reports it to ErrorReporter under the
 * createReputationCompanyReply tag, the same tag CreateReputationErrorHandler uses.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

internal object CheckReputationErrorHandler : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        e.printStackTrace()
        ErrorReporter.onError("AutoReplySettingsFrg_createReputationCompanyReply", e)
    }

}
