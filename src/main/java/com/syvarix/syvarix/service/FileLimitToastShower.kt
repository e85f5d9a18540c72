/*
 * Shows a long toast with a fixed error string resource in the given context.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.R
import org.jetbrains.anko.longToast

object FileLimitToastShower : (Context) -> Unit {
    override fun invoke(p1: Context) {
        p1.longToast(R.string.errors_one_signal_old_integration_limit_messages)
    }
}
