/*
 * Sets an auto-reply rule's navigation fields from its template's navigation action type. It then
 * copies the template's multiLevelAction onto the rule and emits that same mutated rule as a
 * single-item Observable.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.Observable

object ActionEditNormalizer {

    /**
     * Changes the given rule in place and returns the same instance wrapped by Observable.y. A missing
     * template counts as type 0, which changes nothing here.
     */
    fun normalizeAction(it: AutoReplyRule): Observable<AutoReplyRule> {
        val result = it

        val action = result.repTemp?.navigationActionType ?: 0

        when (action) {
            // Type 1 is matched only so that it changes nothing; only type 2 touches the
            // navigation fields.
            1 -> {
            }
            // For type 2, the target and both pending ids are cleared. A non-empty main-level
            // company sid becomes nextCompanySid; a null or empty sid leaves nextCompanySid as it
            // was.
            2 -> {
                result.targetReplyId = null

                if (!result.companyMainLevelSid.isNullOrEmpty()) {
                    result.nextCompanySid = result.companyMainLevelSid
                }

                result.pendingReplyId = null
                result.pendingCompanyId = null
            }
        }

        result.repTemp?.let {

            AppLog.logger.info(
                "CHECK_ACTION_EDIT",
                " - ECTION EDIT - =  ${result.editState} - repTemp.iActionMultiLevel = ${it.multiLevelAction}"
            )

            // Runs only when repTemp is set; with no template, actionMultiLevel keeps its previous
            // value.
            result.actionMultiLevel = it.multiLevelAction

            AppLog.logger.info(
                "CHECK_ACTION_EDIT",
                " - ECTION EDIT 2 - =  ${result.editState}"
            )
        }

        return Observable.just(result)
    }
}
