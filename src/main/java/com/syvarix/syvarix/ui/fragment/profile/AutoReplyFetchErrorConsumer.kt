/*
 * Receives a Throwable and only writes its message to the app log under ProfileFragment.TAG;
 * nothing is rethrown or reported.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object AutoReplyFetchErrorConsumer : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        AppLog.log(ProfileFragment.TAG, " - Error fGetAutoReplyAndBlackNumberFromServerAndSave = ${t.message} - ")
    }
}
