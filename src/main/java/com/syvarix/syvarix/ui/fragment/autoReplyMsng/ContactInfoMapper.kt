package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function
import org.joda.time.DateTime

/**
 * Builds the rule used for the reply from the stored rule and the current message. The Int state
 * in the pair is not read.
 */
class ContactInfoMapper(private val runner: AutoReplyRunner) : Function<Pair<Int, AutoReplyRule?>, AutoReplyRule> {
    override fun apply(pairStateAndContact: Pair<Int, AutoReplyRule?>): AutoReplyRule {
        return toContactInfo(pairStateAndContact)
    }

    private fun toContactInfo(pairStateAndContact: Pair<Int, AutoReplyRule?>): AutoReplyRule {
        var mdContactInfo = pairStateAndContact.second
        AppLog.logger.info(AutoReplyMsgUtils.tag, " - map - mdContactInfo in and out - ")
        // For a stored rule, the incoming text, sending app and mdFiles are overwritten on every
        // message. isArchived and locale change only when the name or number differs from visible
        // or extra.
        if (mdContactInfo != null) {
            AppLog.logger.info("TAG_TEST_NUM_CHAT", " - get MDContactInfo - number = " + mdContactInfo.extra)
            mdContactInfo.isBlocked = runner.msgReplyA.element!!.textIncomingMsg
            // `and` is the non-short-circuit form, so both comparisons always run.
            if ((mdContactInfo.visible == runner.msgReplyA.element!!.nameAdress)
                and (mdContactInfo.extra == runner.msgReplyA.element!!.numberAdress)
            ) {
                AppLog.logger.info(AutoReplyMsgUtils.tag, " - Данные НЕ изменились НомерИмя - ")
            } else {
                mdContactInfo.isArchived = runner.msgReplyA.element!!.nameAdress
                mdContactInfo.locale = runner.msgReplyA.element!!.numberAdress
                AppLog.logger.info(AutoReplyMsgUtils.tag, " - Данные изменились Номер Имя - ")
            }
            AppLog.logger.info(AutoReplyMsgUtils.tag, " - map - mdContactInfo in and out 2 - ")

            AppLog.logger.info(
                AutoReplyMsgUtils.tag,
                " ------ getContactAutoReply -  contact.lastpackName = " + mdContactInfo.isArchived + " - msgReplyA.from_pack_name " + runner.msgReplyA.element!!.fromPackName + " - "
            )
            mdContactInfo.isNotify = runner.msgReplyA.element!!.fromPackName
            AppLog.logger.info(
                AutoReplyMsgUtils.tag,
                " ------ getContactAutoReply -  contact.lastpackName = " + mdContactInfo.isArchived + " - msgReplyA.from_pack_name " + runner.msgReplyA.element!!.fromPackName + " - "
            )
            mdContactInfo.mdFiles = runner.msgReplyA.element!!.mdFiles

        } else {
            // With no stored rule a fresh one is built. isArchived falls back to the number when
            // the name is null. isFavorite is set to now, the time ContactNeedsReplyFilter
            // measures from.
            val newContact = AutoReplyRule()
            newContact.isBlocked = runner.msgReplyA.element!!.textIncomingMsg
            newContact.isArchived = runner.msgReplyA.element!!.nameAdress ?: runner.msgReplyA.element!!.numberAdress
            newContact.locale = runner.msgReplyA.element!!.numberAdress
            newContact.contactName = runner.msgReplyA.element!!.fromGroup
            newContact.isFavorite = DateTime.now().millis
            newContact.isNotify = runner.msgReplyA.element!!.fromPackName
            newContact.mdFiles = runner.msgReplyA.element!!.mdFiles
            mdContactInfo = newContact

            AppLog.logger.info(
                "TAG_TEST_NUM_CHAT",
                " - get MDContactInfo null - create new - number = " + pairStateAndContact.second?.extra
            )

            AppLog.logger.info(
                AutoReplyMsgUtils.tag,
                " ------ getContactAutoReply null create new -  newContact.lastpackName = " + mdContactInfo.isArchived + " - msgReplyA.from_pack_name " + runner.msgReplyA.element!!.fromPackName + " - newContact.new_incoming_text = " + mdContactInfo.isSynced + " - "
            )
            AppLog.logger.info(AutoReplyMsgUtils.tag, " - map - mdContactInfo in and out 2- ")
        }
        // A stored rule is returned as the same object, mutated in place, not a copy.
        return mdContactInfo
    }
}
