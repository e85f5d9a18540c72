/*
 * Shows the pair's second value as a long toast when run as a context block; the first value is
 * never used.
 */
package com.syvarix.syvarix.ui.fragment.profile

import android.content.Context
import kotlin.Pair
import org.jetbrains.anko.longToast

class SavedProfileLongToast(private val pair: Pair<Int?, String?>) : (Context) -> Unit {

    override fun invoke(context: Context) {
        showLongToast(context)
    }

    private fun showLongToast(context: Context){
        // The !! throws a NullPointerException when the pair's second value is null.
        context.longToast(this.pair.second!!)
    }
}
