/*
 * Receives a template paired with an optional save stream. If the template's mode equals
 * QrCodeRepository.statusActual, it subscribes to that stream with a SendReplyObserver built from
 * this handler and the template. Otherwise it shows the template text as a toast and logs it. As
 * the AutoReplySender, it exposes the constructor's context and rule.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.Context
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AutoReplyTemplate
import com.syvarix.syvarix.utils.QrCodeRepository
import com.syvarix.syvarix.utils.TestTags
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.toast

internal class QrCreateResultHandler (utils: AutoReplyMsgUtils, override val context: Context, val rule: AutoReplyRule) : Consumer<Pair<AutoReplyTemplate, Observable<Boolean>?>>, AutoReplySender {
    override val contact: AutoReplyRule get() = rule


    override fun accept(t: Pair<AutoReplyTemplate, Observable<Boolean>?>) {
        val ruleCh = Ref.ObjectRef<AutoReplyTemplate>()
        ruleCh.element = t.first
        if (t.first.mode == QrCodeRepository.statusActual){
            // If the stream is null, nothing is subscribed, nothing is sent and no toast is shown.
            t.second?.subscribe(SendReplyObserver(this, ruleCh), SaveAutoReplyErrorHandler.instance)
        } else {
            context.toast(t.first.text ?: "")
            AppLog.logger.e(TestTags.autoReplyQr, " - ошибка при создании QR для АвтоОтвета - e.message = ${t.first.text} - ")
        }
    }
}
