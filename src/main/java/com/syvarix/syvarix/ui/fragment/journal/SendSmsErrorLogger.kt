package com.syvarix.syvarix.ui.fragment.journal

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.r.c_2

internal object SendSmsErrorLogger : c_2<Throwable> {

    override fun a(throwable: Throwable?) {
        throwable?.printStackTrace()
        // Prints the stack trace first, then reports under the adapter tag with a ".sendSms"
        // suffix.
        ErrorReporter.report(BaseMultiItemQuickAdapter.TAG + ".sendSms", throwable!!)
    }
}
