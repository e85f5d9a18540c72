/*
 * Error handler that prints the throwable's stack trace, then reports it under the profile
 * fragment's tag with a fixed suffix appended.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

internal object CreateTemplatesErrorConsumer : Consumer<Throwable> {

    override fun accept(error: Throwable?) {
        error?.printStackTrace()
        val ending = ".createTemplatesToRetrofit"
        val tag = ProfileFragment.getTag() + ending
        ErrorReporter.report(tag, error!!)
    }
}
