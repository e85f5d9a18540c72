/*
 * Shows a long toast with the text held in a shared string reference when invoked.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.longToast

internal class BillingToast(private val sToast: Ref.ObjectRef<String>) : (Context) -> Unit {
    override fun invoke(context: Context) {
        context.longToast(sToast.element)
    }
}
