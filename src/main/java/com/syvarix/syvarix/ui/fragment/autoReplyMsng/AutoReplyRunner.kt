/*
 * Runs the auto-reply chain for one incoming message, read through msgReplyA, alongside the
 * notification, its reply inputs, bundle, intent and PendingIntent. The runner is itself a
 * (Context) -> Unit, so the caller starts it by invoking it with a receiver context. Most stages
 * are built with this runner so they can read these fields, and the final consumer also gets the
 * receiver context.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.notification.StatusBarNotification
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import kotlin.jvm.internal.Ref

class AutoReplyRunner(
    val utils: AutoReplyMsgUtils,
    val msgReplyA: Ref.ObjectRef<AutoReplyMessage?>,
    val context: Context,
    val statusBarNotification: StatusBarNotification,
    val remoteInputs: Array<RemoteInput>,
    val localBundle: Bundle,
    val localIntent: Intent,
    val pendingIntent: PendingIntent
) : (Context) -> Unit {
    /**
     * msgReplyA.element must be set before this runs, because each !! throws otherwise. A null or
     * empty sender number skips the chain entirely, and only the two log lines are written.
     */
    override fun invoke(receiverContext: Context) {
        AppLog.logger.info(
            AutoReplyMsgUtils.tag,
            " - ---------------------------------------------------------------------------------  msgReplyA.numberAdress = "
                    + msgReplyA.element!!.numberAdress + " - "
        )
        // Nothing is sent when the sender number is unknown
        if (!msgReplyA.element!!.numberAdress.isNullOrEmpty()) {
            AppLog.logger.info(
                AutoReplyMsgUtils.tag,
                " ------ fsendAutoReplyIfNeed2 -  from_pack_name = " + msgReplyA.element!!.fromPackName
                        + " - msgReply.textIncomingMsg = " + msgReplyA.element!!.textIncomingMsg + " - "
            )
            // Stages run in the order written, and any filter that returns false or any flatMap
            // that emits nothing ends the chain before the consumer runs. zipWith pairs items by
            // position, so the first rule meets the first emission of autoReplyDataObservable;
            // only its list reaches matchReplies and its Int is dropped. The Disposable from
            // subscribe is not kept, and errors go to AutoReplyErrorHandler.
            Observable.just(msgReplyA.element!!.numberAdress!!)
                .filter(ContactPermissionFilter(this))
                .filter(AutoReplyAccountFilter(this))
                .filter(GroupSendFilter(this))
                .flatMap(ContactInfoLoader)
                .filter(IgnoredNumberFilter(this))
                .flatMap(AutoReplyLoader(this))
                .map(ContactInfoMapper(this))
                .filter(ContactNeedsReplyFilter)
                .zipWith(utils.autoReplyDataObservable(), BiFunction<AutoReplyRule, Pair<Int, List<AutoReplyRule2>>, Pair<AutoReplyRule, List<AutoReplyRule2>>> { rule, data -> utils.matchReplies(rule, data.second) })
                .map(AutoReplyStateHandler(this))
                .map { ReplyCandidateResolver(utils, context).resolveCandidate(it) }
                .flatMap { ActionEditNormalizer.normalizeAction(it) }
                .flatMap(ContactTemplateFlatMap(this))
                .map(ApplyLoadedTemplates)
                .subscribe(AutoReplyRuleConsumer<Any>(this, receiverContext), AutoReplyErrorHandler)
        }

        AppLog.logger.info(
            AutoReplyMsgUtils.tag,
            " =========================================  msgReplyA.numberAdress = " + msgReplyA.element!!.numberAdress + " - "

        )
    }
}
