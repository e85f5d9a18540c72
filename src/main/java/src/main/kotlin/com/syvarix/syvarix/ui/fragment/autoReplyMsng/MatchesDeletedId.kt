/*
 * Checks whether a message's uuid equals one of ids and returns true if so. It logs the message id
 * and each id it checks, up to the first match.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.utils.AppLog

class MatchesDeletedId(val ids: ArrayList<String>) : (SmsMessage2) -> Boolean {
    override fun invoke(message: SmsMessage2): Boolean {
        AppLog.logger.info("Test_Action_Multi", " - id сообщения  = " + message.uuid + " ")

        val sIdNeedDeleted = run {
            var sIdNeedDeleted : String? = null
            for (id in ids) {
                AppLog.logger.info("Test_Action_Multi", " - id сообщения к удалению  = " + id + " ")

                // Plain String equality; the loop stops at the first hit, so duplicates in ids
                // change nothing.
                if(id == message.uuid){
                    sIdNeedDeleted = id
                    break
                }
            }
            sIdNeedDeleted
        }

        // No match leaves a null result, which gives false; a matched empty uuid also gives false.
        val bFindNeedDeleted = sIdNeedDeleted?.isNotEmpty() == true
        AppLog.logger.info("Test_Action_Multi", " - bFindNeedDeleted = $bFindNeedDeleted ")

        return bFindNeedDeleted
    }

}
