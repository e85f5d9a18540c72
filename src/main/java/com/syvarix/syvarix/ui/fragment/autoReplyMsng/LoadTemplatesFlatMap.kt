/*
 * Takes the flag pair built by ReplyListMapper and decides what reaches RuleResultMapper. On flag
 * 1 it loads replies by the rule's ignoreReplyId through the runner's utils, or resets the contact
 * when there is no id. Any other flag emits Pair(0, null), which RuleResultMapper ignores.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function
import kotlin.Pair
import kotlin.jvm.internal.Ref

class LoadTemplatesFlatMap(
    private val parent: ContactTemplateFlatMap,
    private val ref: Ref.ObjectRef<AutoReplyRule2?>,
    private val mdAutoRepContact: AutoReplyRule
) : Function<Pair<Int, List<Pair<Int, AutoReplyMessage>>?>, Observable<Pair<Int, AutoReplyRule2?>>> {
    override fun apply(it: Pair<Int, List<Pair<Int, AutoReplyMessage>>?>) =
        loadTemplates(it)

    fun loadTemplates(it: Pair<Int, List<Pair<Int, AutoReplyMessage>>?>): Observable<Pair<Int, AutoReplyRule2?>> =
        when (it.first == 1) {
            true -> {
                val repIds = ref.element?.ignoreReplyId ?: ""
                // A null or empty ignoreReplyId takes the else branch. There priority becomes -1,
                // currentAction follows multiLevelAction, the outgoing text is emptied and the
                // rule is dropped. The Pair(0, null) that follows makes RuleResultMapper keep
                // these values.
                if (repIds.isNotEmpty()) parent.runner.utils.loadReplyById(repIds)
                else {
                    mdAutoRepContact.priority = -1
                    mdAutoRepContact.currentAction = mdAutoRepContact.multiLevelAction
                    mdAutoRepContact.outgoingText = ""
                    mdAutoRepContact.rule = null
                    Observable.just(Pair(0, null))
                }
            }
            // Flag 0 means no ignored reply passed the filter, so the contact keeps its current
            // fields.
            false -> Observable.just(Pair(0, null))

        }
}
