/*
 * Shows a long toast with the limit_send_file_whatp string resource in the given context.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.R
import org.jetbrains.anko.longToast

object SendLimitToastShower : (Context) -> Unit {
    override fun invoke(p1: Context) {
        p1.longToast(R.string.limit_send_file_whatp)
    }
}
