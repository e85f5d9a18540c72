/*
 * For one contact, sends each of the rule's ignoreReplies through HistoryWindowMapper and keeps
 * results flagged 1. It folds them into a flag pair and lets LoadTemplatesFlatMap and
 * RuleResultMapper update the same AutoReplyRule. The Ref holders share the rule and the period
 * with those helper classes.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.Observable
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref

class ContactTemplateFlatMap(val runner: AutoReplyRunner) : Function<AutoReplyRule, Observable<AutoReplyRule>> {

    override fun apply(mdAutoRepContact: AutoReplyRule): Observable<AutoReplyRule> {

        AppLog.logger.info("TestChatBot2", " - map start future - ")

        val ref = Ref.ObjectRef<AutoReplyRule2?>()
        ref.element = mdAutoRepContact.rule

        // True only when the rule exists and its ignoreReplies list has at least one element.
        val hasCompany = ref.element?.ignoreReplies.isNullOrEmpty().not()

        val periodRef = Ref.IntRef()
        // A missing rule or ignorePeriod gives a period of 3, handed to HistoryWindowMapper by
        // reference.
        periodRef.element = ref.element?.ignorePeriod ?: 3

        return when (hasCompany) {
            true -> Observable.fromIterable(ref.element?.ignoreReplies)
                .flatMap(HistoryWindowMapper(periodRef, mdAutoRepContact))
                .filter(ReplyCountPredicate)
                .toList()
                .map(ReplyListMapper)
                .flatMapObservable(LoadTemplatesFlatMap(this, ref, mdAutoRepContact))
                .map(RuleResultMapper(mdAutoRepContact))
            // With no ignoreReplies, including a null rule, the contact is emitted unchanged.
            false -> Observable.just(mdAutoRepContact)
        }
    }
}
