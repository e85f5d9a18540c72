/*
 * Shows the pair's second string as a short toast in the given context.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import org.jetbrains.anko.toast

class VcardToastLambda1(val pair: Pair<*, String>) : (Context) -> Unit {
    override fun invoke(it: Context) {
        it.toast(pair.second)
    }
}
