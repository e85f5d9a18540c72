/*
 * Shows the pair's second string as a long toast in the given context.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import org.jetbrains.anko.longToast

class VcardLongToastLambda(val pair: Pair<*, String>) : (Context) -> Unit {
    override fun invoke(it: Context) {
        it.longToast(pair.second)
    }
}
