/*
 * Handles an error from a reactive stream by printing its stack trace and passing it to the error
 * reporter under the create/edit fragment's tag.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import com.syvarix.syvarix.utils.ErrorReporter

import io.reactivex.functions.Consumer

object ErrorLogConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ErrorReporter.report(CreateEditAutoReplyFragment.TAG, t)
    }
}
