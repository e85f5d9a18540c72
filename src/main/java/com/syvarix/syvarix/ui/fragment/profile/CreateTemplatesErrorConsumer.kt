package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.utils.ErrorReporter

internal object CreateTemplatesErrorConsumer : io.reactivex.r.c_2<Throwable> {

    override fun a(error: Throwable?) {
        error?.printStackTrace()
        // Reported under the fragment log tag with this fixed suffix appended.
        val ending = ".createTemplatesToRetrofit"
        val tag = ProfileFragment.getLogTag() + ending
        ErrorReporter.report(tag, error!!)
    }
}
