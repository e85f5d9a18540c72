/*
 * Turns a company build result into a user message and files its templates into the rule. The
 * message goes out through updateTxt first, so the later machTxt call reads it back into the
 * rule's outgoing text. Afterwards companyData is dropped and currentAction returns to
 * typeNothing, which ends the typeWait step.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyVariant
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.TestTags
import io.realm.RealmList
import io.reactivex.functions.Consumer

class CreateCompanySuccessConsumer(
    private val handler: AutoReplyStateHandler,
    private val variant: AutoReplyVariant?,
    private val machTxt: () -> String?,
    private val ruleByRef: () -> AutoReplyRule,
    private val updateTxt: (newTxt: String?) -> Unit
) : Consumer<AutoReplyState> {
    override fun accept(it: AutoReplyState) {
        val companyName = variant?.varText
        // Counts both kinds of saved templates. For example, 2 texts and 3 titles give "5" in the
        // messages below.
        val countSaved = it.texts.size + it.titles.size;
        updateTxt(
            when (it.selectedIndex) {
                0 -> handler.runner.context?.getString(
                    R.string.reply_create_company_error_1,
                    companyName
                )
                2 -> handler.runner.context?.getString(
                    R.string.reply_create_company_error_saved_count,
                    companyName,
                    countSaved.toString()
                )
                3 -> handler.runner.context?.getString(
                    R.string.reply_create_company_error_save_notall,
                    companyName,
                    countSaved.toString()
                )
                // Index 1 is the completed case. The previous reply id from companyData is passed
                // twice, as two separate format arguments.
                1 -> {
                    val qrTarget =
                        AutoReplyMsgUtilsPart2.instance.qrTarget
                    handler.runner.context?.getString(
                        R.string.reply_create_company_completed,
                        companyName,
                        countSaved.toString(),
                        qrTarget,
                        ruleByRef().companyData?.previousAutoReplyId,
                        ruleByRef().companyData?.previousAutoReplyId
                    )
                }
                else -> machTxt()
            }
        )
        // Each list is created on first use and then appended to, so templates from earlier runs
        // stay and duplicates are not filtered. Titles go to companyTexts and texts to otherTexts.
        if (ruleByRef().companyTexts == null)
            ruleByRef().companyTexts = RealmList()
        ruleByRef().companyTexts?.addAll(it.titles)
        AppLog.logger.info(
            TestTags.limitTestTag,
            " - сохранено шаблон компаний = ${ruleByRef().companyTexts?.size} - "
        )
        if (ruleByRef().otherTexts == null)
            ruleByRef().otherTexts = RealmList()
        ruleByRef().otherTexts?.addAll(it.texts);
        AppLog.logger.info(
            TestTags.limitTestTag,
            " - сохранено обычных шаблонов = ${ruleByRef().otherTexts?.size} - "
        )
        // Runs after updateTxt, so the outgoing text gets the message built above.
        ruleByRef().rule?.outgoingText = machTxt();
        ruleByRef().companyData = null
        ruleByRef().currentAction = MultiReplyOptions.typeNothing
    }
}
