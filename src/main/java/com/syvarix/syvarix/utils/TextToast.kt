/*
 * Shows a long toast with fixed text that is captured when the object is built.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import org.jetbrains.anko.longToast

internal class TextToast(private val textContent: String) : ((Context) -> Unit)
{
    override fun invoke(context: Context) {
        context.longToast(textContent)
    }
}
