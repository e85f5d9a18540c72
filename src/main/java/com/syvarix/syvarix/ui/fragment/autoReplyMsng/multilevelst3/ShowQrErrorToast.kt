/*
 * Shows a fixed long toast for an auto-reply creation error; usable directly or as a (Context) ->
 * Unit callback.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.content.Context
import org.jetbrains.anko.longToast

object ShowQrErrorToast : (Context) -> Unit {

    override fun invoke(ctx: Context) {
        showCreateError(ctx)
    }

    fun showCreateError(ctx: Context) {
        ctx.longToast("Ошибка создания АвтоОтветов#503")
    }
}
