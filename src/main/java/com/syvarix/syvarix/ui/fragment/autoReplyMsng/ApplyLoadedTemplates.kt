/*
 * Starts a background load of a contact's linked rules when its loadState equals
 * MultiReplyOptions.modeSkip or modeClear. It returns the same AutoReplyRule at once, so it can
 * sit in an RxJava map. OnTemplatesLoaded and OnTemplatesLoadError later write the final state, 1
 * or 3, onto that object.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function

object ApplyLoadedTemplates : Function<AutoReplyRule, AutoReplyRule> {
    override fun apply(mdContactInfo: AutoReplyRule) = applyTemplates(mdContactInfo)

    fun applyTemplates(mdContactInfo: AutoReplyRule): AutoReplyRule {

        //Требуется ли подгрузка шаблонов данного контакта
        AppLog.logger.info("TAG_INFO_TEST", " -- проверка требуется ли подгрузка шаблонов данного контактк -- ")
        if ((mdContactInfo.loadState == MultiReplyOptions.modeSkip) or (mdContactInfo.loadState == MultiReplyOptions.modeClear)) {

            AppLog.logger.info("TAG_INFO_TEST", " -- требуется загрузка шаблонов данного контакта --")

            val key = mdContactInfo.contactNumber
            // A null contactNumber skips the load and leaves loadState as it was.
            key?.let {
                // State 2 is written before subscribing. Either callback then overwrites it when
                // loadAndCacheRules finishes.
                mdContactInfo.loadState = 2
                AutoReplyMsgUtilsPart2.instance
                    .loadAndCacheRules(key)
                    .subscribe(
                        OnTemplatesLoaded(mdContactInfo),
                        OnTemplatesLoadError(mdContactInfo)
                    )
            }
        }

        // The rule comes back before the load completes, so linkedRules may still hold its earlier
        // value here.
        return mdContactInfo

    }
}
