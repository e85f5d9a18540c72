/*
 * Runs one step of the multi-level auto-reply flow as an RxJava map function that returns the same
 * pair after changing its first element. A feature check first clears the rule's multi-level state
 * when the feature is off. Then currentAction picks a branch. Two branches subscribe to a
 * generator and pass the outcome to the Create*Consumer classes. Those consumers share the local
 * textMsg through getter and setter lambdas and set currentAction back to typeNothing when they
 * finish. The typeAnswer branch prepares companyData, which the typeWait branch later reads.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyVariant
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function
import java.util.Random

class AutoReplyStateHandler(val runner: AutoReplyRunner) :
    Function<Pair<AutoReplyRule, List<AutoReplyRule2>>, Pair<AutoReplyRule, List<AutoReplyRule2>>> {
    /**
     * Returns the same pair instance, so every change handleState makes to the rule is visible
     * downstream.
     */
    override fun apply(data: Pair<AutoReplyRule, List<AutoReplyRule2>>): Pair<AutoReplyRule, List<AutoReplyRule2>> {
        handleState(data)
        return data
    }

    fun handleState(it: Pair<AutoReplyRule, List<AutoReplyRule2>>): Pair<AutoReplyRule, List<AutoReplyRule2>> {
        AppLog.logger.info(
            "Test_LastSendText",
            " ----- ST 2 ------ \n - it.first.last_send_text = ${it.first.lastSendText} - \n - it.first.pre_last_send_text = ${it.first.preLastSendText} - \n -----------------------------------------------"
        )
        AppLog.logger.info(
            "Test_Action_Multi",
            " ------------------ current action = ${it.first.currentAction} ------------------ "
        )

        // Holds the reply text shared by the consumers, which read it through machTxt and replace
        // it through their text callbacks.
        var textMsg: String? = ""
        // without the tariff the multi-level action is reset
        val featureAvailable = AutoReplyMsgUtils.isFeatureEnabled and AutoReplyMsgUtils.isInitialized
        // When AutoReplyMsgUtils is initialized, the reset happens only if isFeatureEnabled is
        // false. Otherwise the value from loadFeatureFlag decides, and false triggers the reset.
        if (if (AutoReplyMsgUtils.isInitialized) !featureAvailable else !runner.utils.loadFeatureFlag()) {
            it.first.navigationActionType = null
            it.first.currentAction = MultiReplyOptions.typeNothing
            it.first.rule?.run {
                multiLevelAction =
                    MultiReplyOptions.typeNothing
                navigationActionType = 0
                isCompany = false
            }
            AppLog.logger.info("Test_Action_Multi", " - требуется Тариф - ")
        }

        // After the reset above, currentAction is typeNothing, so this falls into the empty
        // branch.
        when (it.first.currentAction) {
            MultiReplyOptions.typeNothing -> {}
            MultiReplyOptions.modeReset -> {
                AppLog.logger.info("Test_Action_Multi", " - current action = ACTION_CREATE_REPLY - ")
                AutoReplyGenerator(runner.context).buildChatbotVizitkaPages(it.first)
                    .subscribe(CreateChatbotSuccessConsumer(this, machTxt = { textMsg },
                        ruleByRef = { it.first }
                    ) {
                        run {
                            textMsg = it
                        }
                    },
                        CreateChatbotErrorConsumer({ it.first }) { textMsg })
            }
            MultiReplyOptions.typeAnswer -> {
                AppLog.logger.info("Test_Action_Multi", " - current action = ACTION_OTZYV_GENERATIION_SET_COMPANY_NAME - ")
                if (it.first.companyData == null)
                    it.first.companyData = AutoReplyVariant()
                it.first.companyData?.run {
                    varText = it.first.companyName
                    // Gives an id string from "10" to "9999": nextInt(9990) yields 0 to 9989, so 0
                    // becomes "10" and 9989 becomes "9999".
                    previousAutoReplyId = (Random().nextInt(9990) + 10).toString()
                }
            }
            MultiReplyOptions.typeWait -> {
                AppLog.logger.info("Test_Action_Multi", " - current action = ACTION_OTZYV_GENERATIION_SET_COMPANY_RESOURSE - ")
                // Does nothing when companyData is null, so this branch depends on an earlier
                // typeAnswer step having created it.
                it.first.companyData?.run {
                    autoReplyId = it.first.companyName
                    AutoReplyGenerator(runner.context).buildContactPages(it.first)
                        .subscribe(CreateCompanySuccessConsumer(this@AutoReplyStateHandler, this, { textMsg }, { it.first }) {
                            run {
                                textMsg = it
                            }
                        },
                            CreateCompanyErrorConsumer(this@AutoReplyStateHandler, this, { it.first }) {
                                run {
                                    textMsg = it
                                }
                            })
                }
            }
        }
        return it
    }
}
