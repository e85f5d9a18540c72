/*
 * Handles failures when saving the ignore flag: it prints the stack trace, then passes the
 * throwable to ErrorLogger.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients

import com.syvarix.syvarix.utils.ErrorLogger
import io.reactivex.functions.Consumer

object SetIgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        t?.printStackTrace()

        ErrorLogger.log("AutoReplyContactInfoFragment.setIgnore", t!!)
    }
}
