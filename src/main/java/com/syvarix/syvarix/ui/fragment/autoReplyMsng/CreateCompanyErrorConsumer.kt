/*
 * Handles a failed company build. It drops companyData, resets currentAction to typeNothing,
 * prints the stack trace and reports an error message naming the company through txt.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyVariant
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import io.reactivex.functions.Consumer

class CreateCompanyErrorConsumer(
    private val handler: AutoReplyStateHandler,
    private val variant: AutoReplyVariant?,
    private val ruleByRef: () -> AutoReplyRule,
    private val txt: (newTxt: String?) -> Unit
) :
    Consumer<Throwable> {
    override fun accept(it: Throwable?) {
        // The name comes from the captured variant, so it is still available after
        // ruleByRef().companyData is set to null.
        val companyName = variant?.varText
        ruleByRef().companyData = null
        ruleByRef().currentAction = MultiReplyOptions.typeNothing
        it?.printStackTrace()
        txt(handler.runner.context?.getString(R.string.reply_create_company_for_error, companyName))
    }
}
