/*
 * Shows the pair's second value as a short toast when run as a context block. The first value is
 * ignored, and a null second value throws.
 */
package com.syvarix.syvarix.ui.fragment.profile

import android.content.Context
import kotlin.Pair
import org.jetbrains.anko.toast

class UpdateProfileErrorToast(private val pair: Pair<Int?, String?>) : (Context) -> Unit {

    override fun invoke(context: Context) {
        showToast(context)
    }

    private fun showToast(context: Context){
        context.toast(this.pair.second!!)
    }
}
