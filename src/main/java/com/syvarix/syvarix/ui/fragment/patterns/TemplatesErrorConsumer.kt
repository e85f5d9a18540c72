/*
 * Error handler for loading patterns: it prints the stack trace, then reports the error tagged TAG
 * + ".getPatterns", which sets these reports apart from the save and counter handlers.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

class TemplatesErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable?) {
        error?.printStackTrace()
        ErrorReporter.logError(EditPatternFragment.TAG + ".getPatterns", error!!)
    }

    companion object {
        val instance = TemplatesErrorConsumer()
    }
}
